/*
 * Must run only after the popup's container has left the layout, because a destroyed web view
 * cannot be used again.
 */
package app.tasks

import app.domains.PopupRecord

// Destroys a closed popup's web view once it is out of the layout.
class PopupRemover(private val popup: PopupRecord) : Runnable {
    override fun run() = popup.webView.destroy()
}
