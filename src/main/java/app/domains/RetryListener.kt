/*
 * Retry reloads pendingPath, which holds the failed request's path and query.
 */
package app.domains

import android.view.View
import com.zalvitor.shell.MainActivity

// The error view's Retry: loads the failed path again.
class RetryListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) = activity.loadInitialPage(activity.pendingPath)
}
