package app.ui;

public final class ThemeValues {
   public static int value;
}
