package app.domains

import android.content.Context
import android.webkit.ValueCallback
import com.zalvitor.shell.MainActivity

// Launcher answers: kind 0 the notification permission, kind 1 the file chooser's files (or null).
class LauncherCallback(private val activity: MainActivity, private val kind: Int) : ValueCallback<Any?> {
    override fun onReceiveValue(value: Any?) {
        if (kind == 1) {
            activity.filePathCallback?.onReceiveValue(value)
            activity.filePathCallback = null
            return
        }
        // The push token's state includes whether notifications are enabled.
        val host = activity.getSharedPreferences("shell", Context.MODE_PRIVATE).getString("last_domain", null)
        PushRegisterTask.registerAgain(activity, host)
    }
}
