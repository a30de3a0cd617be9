// Stand-in for androidx.activity's OnBackPressedCallback under its obfuscated name.
package androidx.activity;

public final class F_2 {
   public boolean enabled;
   final Runnable handler;

   public F_2(boolean enabled, Runnable handler) {
      this.enabled = enabled;
      this.handler = handler;
   }
}
