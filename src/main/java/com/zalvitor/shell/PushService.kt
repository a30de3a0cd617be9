package com.zalvitor.shell

import app.domains.DomainWhitelist
import app.domains.PushRegisterTask
import app.domains.PushRegistrar

import app.util.NotificationParts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray

// FCM entry point: builds and posts a notification from the data payload of
// each incoming message.
class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = HashMap(remoteMessage.data)
        val title = data["title"].orEmpty().trim()
        val body = data["body"].orEmpty().trim()
        if (title.isEmpty() && body.isEmpty()) {
            return
        }

        val notifyManager = NotificationManagerCompat.from(this)
        // Respect the user's notification toggle.
        if (!notifyManager.areNotificationsEnabled()) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm != null) {
                nm.createNotificationChannel(NotificationChannel("site", getString(R.string.channel_site), NotificationManager.IMPORTANCE_HIGH))
            }
        }

        val tag = data["tag"].orEmpty()
        // A non-empty tag always maps to the same id, so a later message with that tag replaces
        // the earlier notification. Without a tag, the time modulo Int.MAX_VALUE always fits in an
        // Int and is never negative.
        val notifId = if (tag.isNotEmpty()) tag.hashCode() else (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        // Reserve a request-code range per notification (base for the tap,
        // base + 1 onwards for the actions) so every PendingIntent is unique.
        val intentBase = notifId * 4

        val builder = NotificationCompat.Builder(this, "site")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(getColor(R.color.ic_launcher_background))
            .setContentTitle(if (title.isNotEmpty()) title else getString(R.string.app_name))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        // Tap the notification to open the click URL.
        builder.setContentIntent(
            NotificationParts.buildClickIntent(this, notifId, intentBase, data["url"], data)
        )

        // Keep one entry per tag: a replacement under the same tag alerts
        // again only when `renotify` is "1", otherwise it updates silently.
        builder.setOnlyAlertOnce(
            tag.isNotEmpty() && data["renotify"] != "1"
        )

        // Rich image. A relative path is anchored to the current domain; an
        // absolute http(s) URL whose host is a known domain (or a subdomain of
        // one) is re-anchored to the current domain, other hosts are fetched
        // as given; any other scheme is ignored.
        val imageUrl = data["image"]
        if (imageUrl != null) {
            val uri = Uri.parse(imageUrl.trim())
            val last = application.getSharedPreferences("shell", MODE_PRIVATE)
                .getString("last_domain", null)
            val resolvedImage: String? = when {
                // A leading "//" is excluded because Uri.parse gives such a URL no scheme even
                // though it names a host. Only a single-slash path counts as relative.
                uri.scheme == null && imageUrl.startsWith("/") && !imageUrl.startsWith("//") ->
                    // Relative -> anchored to the current domain, path and
                    // query carried verbatim. With no current domain known it
                    // is dropped.
                    if (last != null) "https://$last$imageUrl" else null
                uri.scheme == "https" || uri.scheme == "http" -> {
                    val host = uri.host?.lowercase()
                    if (last != null && host != null) {
                        val learned = getSharedPreferences("shell", MODE_PRIVATE)
                            .getString("learned_domains", null)
                        // The learned list is comma-separated. Entries are trimmed and lowercased,
                        // and blank ones are dropped before matching.
                        val known = (DomainWhitelist.allowedDomains + learned.orEmpty().split(','))
                            .map { (it as String).trim().lowercase() }
                            .filter { it.isNotEmpty() }
                        // Matching requires a dot before the suffix. With "example.com" known,
                        // "cdn.example.com" matches but "badexample.com" does not.
                        if (known.any { host == it || host.endsWith(".$it") }) {
                            // Re-anchor to https on the current domain, keeping
                            // path and query.
                            val tail = (uri.encodedPath ?: "") + (uri.encodedQuery?.let { "?$it" } ?: "")
                            "https://$last$tail"
                        } else {
                            imageUrl
                        }
                    } else {
                        imageUrl
                    }
                }
                else -> null // content:, file:, javascript:, ... never
            }
            if (resolvedImage != null) {
                var bitmap: Bitmap? = null
                try {
                    // The cast holds because every non-null result above is built from an http or
                    // https URL.
                    val conn = URL(resolvedImage).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 4000
                        conn.readTimeout = 6000
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) exampleapp/1.0.8")
                        // Any status other than 200 leaves the bitmap null, so the notification
                        // keeps its text style.
                        if (conn.responseCode == 200) {
                            val bos = ByteArrayOutputStream()
                            val b = ByteArray(16384)
                            var tooLarge = false
                            conn.inputStream.use { input ->
                            var read: Int
                            while (input.read(b).also { read = it } >= 0) {
                                    bos.write(b, 0, read)
                                    // Oversized images are dropped, not truncated.
                                    if (bos.size() > MAX_RICH_IMAGE_BYTES) {
                                        tooLarge = true
                                        break
                                    }
                                }
                            }
                            if (!tooLarge) {
                                bitmap = NotificationParts.decodeBitmap(bos.toByteArray())
                            }
                        }
                    } finally {
                        conn.disconnect()
                    }
                } catch (ignored: Exception) {
                    bitmap = null
                }
                if (bitmap != null) {
                    val bigPicture = NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setSummaryText(body)
                    // This replaces the BigTextStyle set earlier, and the body moves to the
                    // summary line.
                    builder.setStyle(bigPicture)
                }
            }
        }

        // Up to 2 actions, each needing a non-empty title and URL.
        val actionsJson = data["actions"]
        val actions = try {
            if (actionsJson != null) {
                val arr = JSONArray(actionsJson)
                val valid = mutableListOf<Pair<String, String>>()
                // Only the first two array elements are examined. An invalid entry among them is
                // skipped and not replaced by a third element, so fewer than two actions may
                // result.
                for (i in 0 until minOf(arr.length(), 2)) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val aTitle = obj.optString("title").trim()
                    val aUrl = obj.optString("url").trim()
                    if (aTitle.isNotEmpty() && aUrl.isNotEmpty()) {
                        valid.add(Pair(aTitle, aUrl))
                    }
                }
                valid
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
        var actionSlot = 0
        for (action in actions) {
            val aTitle = action.first
            val aUrl = action.second
            val pi = NotificationParts.buildClickIntent(
                this,
                notifId,
                intentBase + 1 + actionSlot++,
                aUrl,
                data
            )
            builder.addAction(0, aTitle, pi)
        }

        try {
            notifyManager.notify(notifId, builder.build())
        } catch (ignored: SecurityException) {
            // Notification permission denied at the OS level.
        }
    }

    override fun onNewToken(token: String) {
        // Stage the previously sent token as the rollback and reset the retry
        // timer, then register the new token against the current domain.
        val context = applicationContext
        val prefs = context.getSharedPreferences("push", MODE_PRIVATE)
        val sent = prefs.getString("token_sent", null)
        // Re-delivery of the token already sent leaves the stored rollback and retry timer
        // untouched.
        if (sent != null && sent != token) {
            prefs.edit()
                .putString("token_previous", sent)
                .putLong("retry_at", 0L)
                .apply()
        }
        val domain = context
            .getSharedPreferences("shell", MODE_PRIVATE)
            .getString("last_domain", null)
        // With no current domain known, the new token is not registered here.
        if (domain != null) {
            PushRegistrar.executor.execute(PushRegisterTask(context, token, domain))
        }
    }

    companion object {
        /**
         * The cap is 2 MiB (2 × 1024 × 1024 bytes).
         */
        private const val MAX_RICH_IMAGE_BYTES = 2_097_152
    }
}
