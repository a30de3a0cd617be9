package app.domains

import app.push.PushConfig
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Reports that a push was opened: POST https://domain/api/push/open with both ids.
class PushOpenReport(
    private val domain: String,
    private val userAgent: String,
    private val campaignId: Long,
    private val recipientId: Long,
) : Runnable {
    override fun run() {
        val body = JSONObject().put("campaignId", campaignId).put("recipientId", recipientId)
        try {
            val c = URL("https://$domain${PushConfig.apiBase()}/open").openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 10000
                c.readTimeout = 10000
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("User-Agent", userAgent)
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading the response code sends the request and waits for the answer, though the
                // code is not used; the finally block disconnects on every path once the
                // connection exists.
                c.responseCode
            } finally {
                c.disconnect()
            }
        } catch (_: Exception) {
        }
    }
}
