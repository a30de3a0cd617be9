// Stand-in for androidx.activity's ComponentActivity under its obfuscated name: the back
// dispatcher behind field r, and the activity-result launchers that g registers and that
// onActivityResult and onRequestPermissionsResult answer.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.ValueCallback;

import app.contracts.PermissionContract;
import app.intents.IntentHandler;

import java.util.ArrayList;

public class n_2 extends Activity {
   public final Holder r = new Holder();
   private final ArrayList<IntentHandler> launchers = new ArrayList<>();

   public final IntentHandler g(ValueCallback callback, PermissionContract contract) {
      IntentHandler launcher = new IntentHandler(this, callback, contract, launchers.size() + 1);
      launchers.add(launcher);
      return launcher;
   }

   @Override
   public void onBackPressed() {
      if (!((E_2) r.a()).onBackPressed()) super.onBackPressed();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      deliver(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      deliver(requestCode, granted ? RESULT_OK : RESULT_CANCELED, null);
   }

   private void deliver(int requestCode, int resultCode, Intent data) {
      for (IntentHandler launcher : launchers) {
         if (launcher.requestCode == requestCode) launcher.deliver(resultCode, data);
      }
   }

   /** Holds the back dispatcher, read as r.a(). */
   public static final class Holder {
      private final E_2 dispatcher = new E_2();

      public Object a() {
         return dispatcher;
      }
   }
}
