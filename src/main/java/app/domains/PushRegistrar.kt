/*
 * Reports the device's push token to the chosen host and avoids repeating the call needlessly.
 * registerPushToken hashes the project id, token, host, hashed session cookie value, language and
 * notification permission. It compares that hash with the stored one and skips when an identical
 * state was sent within a day or a retry delay is still pending. Otherwise it posts the token with
 * the WebView cookies, adding the previous token when it differs. It then records either success
 * or a back-off in the push preferences.
 */
package app.domains

import android.content.Context
import android.webkit.CookieManager
import app.notify.NotifySettings
import common.PushApp
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * 向服务端上报推送 token。
 *
 * 状态 = projectId/token/host/cookie 值哈希/language/enabled 拼接后的哈希：同状态且 24h 内已成功上报则跳过，
 * 同状态且仍在退避窗口内也跳过。成功时保存服务端返回的 sessionCookie（作为 cookie 名）并更新 state/sent_at；
 * 失败时写 state 与 retry_at 退避（503 为 6h，其它 10 分钟），sent_at 置 0。
 */
object PushRegistrar {
    /**
     * Has a single worker thread, so tasks submitted here run one at a time in submission order.
     */
    @JvmField
    val executor = Executors.newSingleThreadExecutor()

    // 从 Cookie 头中取名为 name 的 cookie 的值，取不到返回空串
    fun cookieValue(cookieHeader: String, name: String): String =
        cookieHeader.split(';').map { it.trim() }.firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=') ?: ""

    /**
     * Reads the cookies the WebView holds for the host; any exception yields an empty header.
     */
    fun getCookieHeader(host: String): String = try {
        CookieManager.getInstance().getCookie("https://$host/") ?: ""
    } catch (_: Exception) {
        ""
    }

    /**
     * Produces lowercase hex with two digits per byte, so every digest is 64 characters; input
     * bytes are UTF-8.
     */
    fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    // 状态哈希：cookie 值先单独哈希，再与 projectId/token/host/language/enabled 以换行拼接后整体哈希
    fun stateHash(projectId: String, token: String, host: String, cookieVal: String, language: String, enabled: Boolean): String =
        sha256Hex(
            listOf(
                projectId,
                token,
                host,
                sha256Hex(cookieVal),
                language,
                enabled.toString(),
            ).joinToString("\n")
        )

    // 在调用线程上同步执行。结果语义：成功(200+ok) → 落 sent_at/state/session；
    // 其它失败/异常 → 写 state、sent_at 置 0，并按 503 6h / 其它 10 分钟设置 retry_at
    fun registerPushToken(context: Context, token: String, host: String) {
        // Without an app instance or project id there is nothing to register, so it returns
        // without touching preferences.
        val app = PushApp.getApps().firstOrNull() ?: return
        app.checkActive()
        val projectId = app.options?.projectId ?: return
        val prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val language = prefs.getString("language", null) ?: ""
        // Reflects the current notification permission, so toggling it changes the state hash and
        // triggers a new report.
        val enabled = NotifySettings(context).notificationManager.areNotificationsEnabled()
        val cookieHeader = getCookieHeader(host)
        val existingSession = prefs.getString("session_cookie", null)
        // Only the value of the cookie named by the server's earlier sessionCookie enters the
        // hash, so a new session value forces a re-report; before any name is known it is empty.
        val cookieVal = existingSession?.let { cookieValue(cookieHeader, it) } ?: ""
        val state = stateHash(projectId, token, host, cookieVal, language, enabled)
        val stored = prefs.getString("state", null)
        val sameState = state == stored
        // 同状态：24h 内已成功上报 → 跳过
        if (sameState && now - prefs.getLong("sent_at", 0L) < 86400000L) return
        // 同状态且仍在退避窗口内 → 不再重打（503 6h / 其它 10 分钟）
        if (sameState && now < prefs.getLong("retry_at", 0L)) return

        // previous is sent only when the stored earlier token differs from the current one.
        val oldToken = prefs.getString("token_previous", null)?.takeIf { it != token }
        val body = JSONObject()
            .put("token", token).put("projectId", projectId).put("enabled", enabled).put("language", language)
        if (oldToken != null) body.put("previous", oldToken)

        val ua = prefs.getString("user_agent", null) ?: "samplecoapp/1.0.8"
        var code = 0
        var resp: JSONObject? = null
        try {
            val c = URL("https://$host/api/push/app-token").openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 10000
                c.readTimeout = 10000
                // Redirects are not followed, so a 3xx counts as a failure with the 10-minute
                // back-off.
                c.instanceFollowRedirects = false
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("Accept", "application/json")
                c.setRequestProperty("User-Agent", ua)
                if (cookieHeader.isNotEmpty()) c.setRequestProperty("Cookie", cookieHeader)
                // The body is written before responseCode is read, because reading the code sends
                // the request.
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                code = c.responseCode
                // 响应体最多取前 4096 个字符
                if (code == 200) resp = JSONObject(c.inputStream.bufferedReader().use { it.readText() }.take(4096))
            } finally {
                c.disconnect()
            }
        } catch (_: Exception) {
        }
        // Exceptions leave code at 0 or resp null, so network errors, bad JSON and ok=false all
        // take the failure branch.
        if (code == 200 && resp != null && resp.optBoolean("ok")) {
            // A blank or missing sessionCookie keeps the stored cookie name.
            val sc = resp.optString("sessionCookie").takeIf { it.isNotBlank() } ?: existingSession
            val hashCookieVal = sc?.let { cookieValue(cookieHeader, it) } ?: ""
            // The state is recomputed with the possibly new cookie name, so the next call yields
            // the same hash while that cookie's value is unchanged.
            prefs.edit()
                .putString("session_cookie", sc)
                .putString("state", stateHash(projectId, token, host, hashCookieVal, language, enabled))
                .putLong("sent_at", now) // 仅成功上报才更新
                .putLong("retry_at", 0L)
                .putString("token_sent", token).remove("token_previous")
                .apply()
        } else {
            // Example: a 503 at time t sets retry_at to t + 21600000 ms, and any other failure to
            // t + 600000 ms; setting sent_at to 0 stops the 24-hour skip from applying, leaving
            // only the retry window.
            val backoff = if (code == 503) 6L * 3600000L else 600000L // 503 退避 6h，其它失败 10 分钟
            prefs.edit().putString("state", state).putLong("sent_at", 0L).putLong("retry_at", now + backoff).apply()
        }
    }
}
