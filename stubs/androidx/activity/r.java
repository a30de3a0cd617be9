// Stand-in for androidx.activity's edge-to-edge set-up on API 28, under its obfuscated name: the
// content may also lie under a display cutout on the short edges.
package androidx.activity;

import android.view.Window;
import android.view.WindowManager;

public class r extends q_2 {
   @Override
   public void adjustWindow(Window window) {
      window.getAttributes().layoutInDisplayCutoutMode = cutoutMode();
   }

   int cutoutMode() {
      return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
   }
}
