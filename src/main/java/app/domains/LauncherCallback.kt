/*
 * One class answers both launchers, told apart by kind. A chooser result goes to the web view's
 * waiting callback, and any kind other than 1 registers the push token again for the stored
 * last_domain.
 */
package app.domains

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.zalvitor.shell.MainActivity

// Launcher answers: kind 0 the notification permission, kind 1 the file chooser's result.
class LauncherCallback<T>(private val activity: MainActivity, private val kind: Int) : ActivityResultCallback<T> {
    override fun onActivityResult(result: T) {
        if (kind == 1) {
            activity.filePathCallback?.onReceiveValue(pickedFiles(result as ActivityResult))
            // Cleared so that the next chooser does not answer this finished one with null.
            activity.filePathCallback = null
            return
        }
        // The push token's state includes whether notifications are enabled.
        val host = activity.getSharedPreferences("shell", Context.MODE_PRIVATE).getString("last_domain", null)
        PushRegisterTask.registerAgain(activity, host)
    }

    // The picked files, or null when the chooser was cancelled or picked none.
    private fun pickedFiles(result: ActivityResult): Array<Uri>? {
        val data = result.data
        if (result.resultCode != Activity.RESULT_OK || data == null) return null
        // Several picks arrive in clipData, which wins over data; a single pick may come only as
        // data and gives a one-element array, and a result with neither gives null.
        val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
        return Array(clip.itemCount) { clip.getItemAt(it).uri }
    }
}
