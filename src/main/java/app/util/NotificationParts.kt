/*
 * Builds what a posted push needs: a PendingIntent that reopens MainActivity with the push's
 * extras, and the decoded picture, which is null when the bytes are not an image.
 */
package app.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zalvitor.shell.MainActivity

// Parts of a push notification: the intent that a tap sends, and the picture.
object NotificationParts {
    /**
     * A tap on a push: opens MainActivity with the OPEN_PUSH action and what handlePushIntent reads.
     * The data keys "campaign" and "recipient" give the ids of the open report.
     */
    @JvmStatic
    fun buildClickIntent(context: Context, notifId: Int, requestCode: Int, url: String?, data: Map<String, String>): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .setAction("com.zalvitor.shell.OPEN_PUSH")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("push_url", url)
            .putExtra("push_campaign", data["campaign"]?.trim()?.toLongOrNull() ?: 0L)
            .putExtra("push_recipient", data["recipient"]?.trim()?.toLongOrNull() ?: 0L)
            .putExtra("push_notification_id", notifId)
        // requestCode keeps the intents of different notifications apart, and FLAG_UPDATE_CURRENT
        // replaces the extras of an earlier intent with the same code.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    @JvmStatic
    fun decodeBitmap(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
