package app.domains

import com.zalvitor.shell.MainActivity

// Back: leaves fullscreen, else goes back in or closes the newest popup, else goes back in the
// web view, else leaves the app.
class BackHandler(private val activity: MainActivity) : Runnable {
    override fun run() {
        if (activity.customView != null) {
            val callback = activity.customViewCallback
            activity.exitFullscreen()
            callback?.onCustomViewHidden()
            return
        }
        val popup = activity.popupWindows.lastOrNull() as PopupRecord?
        val web = popup?.webView ?: activity.webView
        when {
            web.canGoBack() -> web.goBack()
            popup != null -> activity.closePopup(popup.webView)
            else -> activity.finish()
        }
    }
}
