package app.domains

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.zalvitor.shell.MainActivity

// The update prompt's Now: the APK opens in another app.
class UpdateNowListener(private val activity: MainActivity, private val host: String, private val entry: AppEntry) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) =
        activity.startExternalIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://$host${entry.path}")))
}
