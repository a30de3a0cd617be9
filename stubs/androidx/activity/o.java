// Stand-in for androidx.activity's edge-to-edge defaults under their obfuscated name.
package androidx.activity;

public final class o {
   /** The default light scrim colour. */
   public static final int a = 0xE6FFFFFF;
}
