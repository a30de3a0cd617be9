// Stand-in for androidx.activity's edge-to-edge set-up before API 26, under its obfuscated name:
// the window draws behind transparent system bars.
package androidx.activity;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;

import app.push.ListUtils;

public class p_2 implements ListUtils {
   @Override
   public void setUpEdgeToEdge(G_2 statusBarStyle, G_2 navigationBarStyle, Window window, View view, boolean statusBarIsDark, boolean navigationBarIsDark) {
      WindowCompat.setDecorFitsSystemWindows(window, false);
      window.setStatusBarColor(Color.TRANSPARENT);
      window.setNavigationBarColor(Color.TRANSPARENT);
   }
}
