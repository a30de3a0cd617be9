/*
 * Created for each web view so it knows which view started the download. startExternalIntent hands
 * the URL on, and isInitialNavigation on that view decides whether the popup had any page of its
 * own.
 */
package app.domains

import android.content.Intent
import android.net.Uri
import android.webkit.DownloadListener
import android.webkit.WebView
import com.zalvitor.shell.MainActivity

// Hands a download to another app; a blank popup that only led to it is closed.
class DownloadHandler(private val activity: MainActivity, private val view: WebView) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        val uri = Uri.parse(url)
        activity.startExternalIntent(Intent(Intent.ACTION_VIEW, uri))
        if (MainActivity.isInitialNavigation(view, uri)) activity.closePopup(view)
    }
}
