/*
 * WebViewClient shared by the main view and the popups. Link decisions go to shouldOverrideUrl for
 * any view, while progress, splash, orientation and error handling respond only to the main view.
 */
package app.domains

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalvitor.shell.MainActivity

class WebClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        MainActivity.shouldOverrideUrl(activity, view, request.url)

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        if (view === activity.webView) activity.progressBar.visibility = View.VISIBLE
    }

    // The main page is tracked for recreation, and the splash fades once it has finished.
    override fun onPageFinished(view: WebView, url: String?) {
        if (view !== activity.webView) return
        activity.currentUrl = url
        activity.progressBar.visibility = View.GONE
        // Posting to contentLayer runs the splash fade on the UI thread after this callback
        // returns.
        activity.contentLayer.post(activity.hideSplashTask)
        activity.updateOrientation()
    }

    // A main-frame failure shows the error view, except for the codes in ignoredErrorCodes.
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures in sub-resources and in popups leave the page as it is.
        if (view !== activity.webView || !request.isForMainFrame) return
        if (MainActivity.ignoredErrorCodes.contains(error.errorCode)) return
        activity.showError(MainActivity.pathWithQuery(request.url))
    }
}
