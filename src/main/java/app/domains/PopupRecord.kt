package app.domains

import android.view.View
import android.webkit.WebView

// A window.open popup: its web view and the container that holds it in popupLayer.
class PopupRecord(@JvmField val webView: WebView, @JvmField val container: View)
