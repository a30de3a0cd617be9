/*
 * WebChromeClient for the main view and every popup, keeping MainActivity's popup list, fullscreen
 * view and pending file-chooser callback in step with the page. Popups are opened here and closed
 * through closePopup, and fullscreen is entered here and left through exitFullscreen. Each change
 * then calls updateOrientation, because popups and fullscreen change the requested orientation and
 * the system bars.
 */
package app.domains

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.zalvitor.shell.MainActivity

class ChromeClient(private val activity: MainActivity) : WebChromeClient() {
    // window.open: a popup web view set up like the main one, over the page in popupLayer.
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val popup = WebView(activity)
        activity.configureWebView(popup)
        // Sharing webClient gives popups the same link rules, while its page callbacks ignore
        // every view but the main one.
        popup.webViewClient = activity.webClient
        val container = FrameLayout(activity)
        container.addView(popup, MATCH_PARENT, MATCH_PARENT)
        activity.popupLayer.addView(container, MATCH_PARENT, MATCH_PARENT)
        activity.popupWindows.add(PopupRecord(popup, container))
        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        resultMsg.sendToTarget()
        activity.updateOrientation()
        return true
    }

    override fun onCloseWindow(window: WebView) = activity.closePopup(window)

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // A second fullscreen request while one is shown is refused at once by telling its
        // callback it is hidden.
        if (activity.customView != null) return callback.onCustomViewHidden()
        activity.customView = view
        activity.customViewCallback = callback
        activity.fullscreenLayer.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        activity.fullscreenLayer.visibility = View.VISIBLE
        activity.updateOrientation()
    }

    override fun onHideCustomView() {
        // The callback is taken before exitFullscreen runs, so the page is still told even if that
        // call clears the field.
        val callback = activity.customViewCallback
        activity.exitFullscreen()
        callback?.onCustomViewHidden()
    }

    // A pending chooser is answered with null before the new one starts.
    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback
        return try {
            activity.fileChooserLauncher.launch(fileChooserParams.createIntent())
            true
        } catch (_: ActivityNotFoundException) {
            // Cleared so LauncherCallback never answers a chooser that did not open; false tells
            // the web view no chooser was shown.
            activity.filePathCallback = null
            false
        }
    }
}
