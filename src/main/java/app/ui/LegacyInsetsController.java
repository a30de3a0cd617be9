package app.ui;

import android.view.Window;

import app.insets.DecorInsets;

/**
 * The system bars on API 26 to 29.
 */
public final class LegacyInsetsController extends ApiInsetsController {
   public LegacyInsetsController(Window window, DecorInsets insets, int kind) {
      super(window, insets, kind);
   }
}
