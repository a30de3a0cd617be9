/*
 * A single-method interface, so Kotlin callers can pass a lambda for it.
 */
package app.tasks;

import android.content.Intent;

/**
 * Handles an intent that TaskRunnable kind 0 is given.
 */
public interface IntentHandler {
   void handleIntent(Intent intent);
}
