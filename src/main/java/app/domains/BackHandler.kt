/*
 * Runs as the body of an OnBackPressedCallback and reads MainActivity's customView and
 * popupWindows, so popups must be appended newest-last for one press to reach the newest first.
 */
package app.domains

import androidx.activity.OnBackPressedCallback
import com.zalvitor.shell.MainActivity

// Back: leaves fullscreen, else goes back in or closes the newest popup, else goes back in the
// web view, else leaves the app.
class BackHandler(private val activity: MainActivity) : (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {
        if (activity.customView != null) return activity.chromeClient.onHideCustomView()
        // Only the newest popup counts; older popups are reached on later presses, once this one
        // has closed.
        val popup = activity.popupWindows.lastOrNull() as PopupRecord?
        val web = popup?.webView ?: activity.webView
        when {
            web.canGoBack() -> web.goBack()
            popup != null -> activity.closePopup(popup.webView)
            else -> activity.finish()
        }
    }
}
