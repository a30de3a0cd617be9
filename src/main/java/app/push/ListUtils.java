package app.push;

/**
 * Showing or hiding the system bars, the way the API level needs.
 */
public interface ListUtils {
   default void hideSystemBars() {
   }

   default void setTransientBarsBehavior() {
   }

   default void showSystemBars() {
   }
}
