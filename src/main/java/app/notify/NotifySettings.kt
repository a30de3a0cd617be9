/*
 * Calls NotificationManagerCompat.from once, at construction; callers then read
 * notificationManager directly.
 */
package app.notify

import android.content.Context
import androidx.core.app.NotificationManagerCompat

// The app's notification manager: posting, cancelling and whether notifications are enabled.
class NotifySettings(context: Context) {
    @JvmField
    val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
}
