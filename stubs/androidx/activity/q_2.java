// Stand-in for androidx.activity's edge-to-edge set-up on API 26 and 27, under its obfuscated name.
package androidx.activity;

public class q_2 extends p_2 {
}
