package app.ui;

import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.insets.DecorInsets;
import app.push.ListUtils;

/**
 * Shows and hides the system bars through androidx.core, which does it the way the API level
 * needs.
 */
public class ApiInsetsController implements ListUtils {
   public final WindowInsetsControllerCompat controller;

   public ApiInsetsController(Window window, DecorInsets insets, int kind) {
      this.controller = WindowCompat.getInsetsController(window, insets.view);
   }

   @Override
   public void hideSystemBars() {
      controller.hide(WindowInsetsCompat.Type.systemBars());
   }

   @Override
   public void setTransientBarsBehavior() {
      controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
   }

   @Override
   public void showSystemBars() {
      controller.show(WindowInsetsCompat.Type.systemBars());
   }
}
