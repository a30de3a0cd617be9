// Stand-in for androidx.activity's SystemBarStyle under its obfuscated name: transparent bars.
package androidx.activity;

public final class G_2 {
}
