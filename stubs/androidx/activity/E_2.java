// Stand-in for androidx.activity's OnBackPressedDispatcher under its obfuscated name.
package androidx.activity;

import java.util.ArrayList;

public final class E_2 {
   private final ArrayList<F_2> callbacks = new ArrayList<>();

   public final void a(Object owner, F_2 callback) {
      callbacks.add(callback);
   }

   /** Runs the newest enabled callback; false when none is enabled. */
   final boolean onBackPressed() {
      for (int i = callbacks.size() - 1; i >= 0; i--) {
         F_2 callback = callbacks.get(i);
         if (callback.enabled) {
            callback.handler.run();
            return true;
         }
      }
      return false;
   }
}
