/*
 * isSplashDismissed is set before the launch, so pages that finish later hide the splash again
 * without a second permission request.
 */
package app.domains

import android.Manifest
import android.os.Build
import android.view.View
import com.zalvitor.shell.MainActivity

/**
 * Kind 0 starts the splash fade; kind 1 ends it, hiding the splash. The first page to end it
 * asks for the notification permission (API 33+).
 */
class SplashHider(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) return MainActivity.hideSplash(activity)
        // The splash is hidden on every run, not only the first.
        activity.splashView.visibility = View.GONE
        if (activity.isSplashDismissed) return
        activity.isSplashDismissed = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
