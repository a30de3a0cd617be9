package app.push;

import android.view.View;
import android.view.Window;

import androidx.activity.G_2;

/**
 * Window work by API level: the edge-to-edge set-up, and showing or hiding the system bars.
 */
public interface ListUtils {
   default void setUpEdgeToEdge(G_2 statusBarStyle, G_2 navigationBarStyle, Window window, View view, boolean statusBarIsDark, boolean navigationBarIsDark) {
   }

   default void adjustWindow(Window window) {
   }

   default void hideSystemBars() {
   }

   default void setTransientBarsBehavior() {
   }

   default void showSystemBars() {
   }
}
