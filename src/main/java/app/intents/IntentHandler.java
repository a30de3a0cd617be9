package app.intents;

import android.app.Activity;
import android.content.Intent;
import android.webkit.ValueCallback;

import app.contracts.PermissionContract;

/**
 * A launcher: starts what its contract asks for under its request code, and hands the parsed
 * answer to its callback.
 */
public final class IntentHandler {
   public final int requestCode;
   private final Activity activity;
   private final ValueCallback callback;
   private final PermissionContract contract;

   public IntentHandler(Activity activity, ValueCallback callback, PermissionContract contract, int requestCode) {
      this.activity = activity;
      this.callback = callback;
      this.contract = contract;
      this.requestCode = requestCode;
   }

   public void launch(Object input) {
      contract.launch(activity, input, requestCode);
   }

   public void deliver(int resultCode, Intent data) {
      callback.onReceiveValue(contract.parseResult(resultCode, data));
   }
}
