package app.contracts;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

/**
 * What a launcher asks for. Kind 1: a runtime permission (input: its name; answer: granted or
 * not). Kind 0: a file chooser (input: the chooser's intent; answer: the picked Uris or null).
 */
public final class PermissionContract {
   public final int kind;

   public PermissionContract(int kind) {
      this.kind = kind;
   }

   public void launch(Activity activity, Object input, int requestCode) {
      if (kind == 1) {
         activity.requestPermissions(new String[]{(String) input}, requestCode);
      } else {
         activity.startActivityForResult((Intent) input, requestCode);
      }
   }

   public Object parseResult(int resultCode, Intent data) {
      if (kind == 1) return resultCode == Activity.RESULT_OK;
      if (resultCode != Activity.RESULT_OK || data == null) return null;
      ClipData clip = data.getClipData();
      if (clip == null) return data.getData() == null ? null : new Uri[]{data.getData()};
      Uri[] uris = new Uri[clip.getItemCount()];
      for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
      return uris;
   }
}
