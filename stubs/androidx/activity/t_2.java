// Stand-in for androidx.activity's edge-to-edge set-up from API 30, under its obfuscated name:
// the content may lie under a display cutout on every edge.
package androidx.activity;

import android.view.WindowManager;

public class t_2 extends s_2 {
   @Override
   int cutoutMode() {
      return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
   }
}
