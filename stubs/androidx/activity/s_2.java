// Stand-in for androidx.activity's edge-to-edge set-up on API 29, under its obfuscated name: the
// system adds no contrast scrim behind the bars.
package androidx.activity;

import android.view.View;
import android.view.Window;

public class s_2 extends r {
   @Override
   public void setUpEdgeToEdge(G_2 statusBarStyle, G_2 navigationBarStyle, Window window, View view, boolean statusBarIsDark, boolean navigationBarIsDark) {
      super.setUpEdgeToEdge(statusBarStyle, navigationBarStyle, window, view, statusBarIsDark, navigationBarIsDark);
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
   }
}
