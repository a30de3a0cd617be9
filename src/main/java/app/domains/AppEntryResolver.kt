/*
 * Decides which candidate domains and which latest APK details the app may trust. fetchEntry
 * queries a host's /api/app-entry with a random nonce, rebuilds the signed text from the response
 * fields, and accepts the response only when ok is set, the echoed host matches and the ECDSA
 * signature verifies against the embedded key. isAllowedHost checks a host against the built-in
 * list merged with the learned domains. selectCandidate takes the result chosen among several
 * fetches, adopts its domains as the new learned list, stores them in the shell preferences and
 * records its entry in activeEntry.
 */
package app.domains

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.zalvitor.shell.MainActivity
import common.DomainLists
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale

/**
 * 从候选域名的 /api/app-entry 获取签名的域名列表与最新 APK 信息，用内置 EC 公钥以 SHA256withECDSA 验签；
 * 只有 ok、响应 host 与请求域一致且签名通过才采信。
 *
 * 响应 v=2 时签名载荷包含 latest 的 code/name/path，否则按 v1 载荷验签且不采信 latest。
 * 允许的域名 = 内置域名 + 已学习域名（learned_domains）。
 */
class AppEntryResolver(
    activity: MainActivity,
    val builtIn: ArrayList<String>,
    val userAgent: String,
) {
    /**
     * selectCandidate writes learned_domains here, and the learnedDomains initializer reads it, so
     * this field must be declared first.
     */
    @JvmField
    val prefs: SharedPreferences = activity.getSharedPreferences("shell", Context.MODE_PRIVATE)

    // 最近一次采信的最新 APK 信息
    @Volatile
    @JvmField
    var activeEntry: AppEntry? = null

    // 已学习的域名，持久化在 learned_domains（逗号分隔）
    @Volatile
    var learnedDomains: List<String> =
        DomainLists.normalize((prefs.getString("learned_domains", null) ?: "").split(','))

    // 生成请求 nonce
    val random: SecureRandom = SecureRandom()

    // 内置验签公钥（X.509 DER，EC）
    val publicKey: PublicKey = KeyFactory.getInstance("EC").generatePublic(
        X509EncodedKeySpec(
            Base64.decode(
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBgQc2cJ/ytWyZzO/FazRb7l/H8RJIQwPl+P0LDUvrKg9RLs/hal0fKj1fZ6CO0inu0WocZt1BDoiXPbEtW08+w==",
                Base64.DEFAULT,
            )
        )
    )

    // host 等于某个允许域名或是其子域名时放行
    fun isAllowedHost(host: String?): Boolean {
        // A null host is never allowed.
        host ?: return false
        // Only the host is lowercased, with the ROOT locale; list entries are compared as stored,
        // so an entry containing uppercase letters never matches.
        val lowerHost = host.lowercase(Locale.ROOT)
        // Suffix matches need a dot boundary: with example.com in the list, api.example.com and
        // example.com pass but badexample.com does not.
        return (builtIn + learnedDomains).distinct().any { domain ->
            lowerHost == domain || lowerHost.endsWith(".$domain")
        }
    }

    // 向 host 请求 /api/app-entry 并验签：网络错误 → UNREACHABLE，Cloudflare 挑战 → CHALLENGED，
    // 非 200 / 解析或验签失败 → FAILED，通过 → VERIFIED（附域名列表与合法的最新版本信息）
    fun fetchEntry(host: String): FetchResult {
        val failed = FetchResult(FetchStatus.FAILED, emptyList(), null)
        val unreachable = FetchResult(FetchStatus.UNREACHABLE, emptyList(), null)
        // A fresh 16-byte nonce per request is part of the signed text, so a signed response
        // captured for an earlier request fails verification.
        val nonceBytes = ByteArray(16).also { random.nextBytes(it) }
        // Uses URL-safe, unpadded, unwrapped encoding (22 characters for 16 bytes), so the nonce
        // goes into the query string unchanged and exactly this string is signed.
        val nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val conn = try {
            // A malformed host makes URL construction throw, which is reported as UNREACHABLE.
            URL("https://$host/api/app-entry?n=$nonce&v=2").openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return unreachable
        }
        return try {
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // Redirects are not followed, so a 3xx response ends as FAILED and never reaches
            // another host.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("Accept", "application/json")
            // Reading responseCode sends the request; connect or read IOExceptions, including 5 s
            // timeouts, fall to the UNREACHABLE branch below.
            val code = conn.responseCode
            // Cloudflare 挑战页 → CHALLENGED
            if (conn.getHeaderField("cf-mitigated")?.equals("challenge", true) == true) return FetchResult(FetchStatus.CHALLENGED, emptyList(), null)
            // The challenge check runs first, so a challenge page served with a non-200 code still
            // reports CHALLENGED.
            if (code != HttpURLConnection.HTTP_OK) return failed
            val json = JSONObject(readJsonBody(conn.inputStream))

            // 验签拼串：v=2 → 含 latest 的扩展载荷；否则 → v1 载荷
            val respHost = json.optString("host")
            // A missing domains array gives an empty list; order is kept because the joined list
            // is part of the signed text.
            val respDomains = json.optJSONArray("domains")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty()
            val lobj = json.optJSONObject("latest")
            // Only v=2 responses build an entry; a missing latest object falls back to code 0 and
            // empty strings, which are still signed, so the response can verify while the entry is
            // dropped below.
            val entry = if (json.optInt("v") == 2) {
                AppEntry(
                    versionCode = lobj?.optInt("code") ?: 0,
                    versionName = lobj?.optString("name") ?: "",
                    path = lobj?.optString("path") ?: "",
                )
            } else null
            val payload = if (entry != null) {
                buildSignedPayload(respHost, nonce, respDomains, entry)
            } else {
                buildLegacyPayload(respHost, nonce, respDomains)
            }
            // All three checks must hold; the host comparison ignores case.
            val ok = json.optBoolean("ok")
                && respHost.equals(host, ignoreCase = true)
                && verifySignature(payload, json.optString("sig"))
            // 仅采信 versionCode > 0 且 path 符合白名单格式的版本信息
            val finalEntry = if (entry != null && entry.versionCode > 0 && apkPathPattern.matches(entry.path)) entry else null
            // The entry travels only with a VERIFIED result; any failed check returns the shared
            // FAILED result with no domains.
            if (ok) FetchResult(FetchStatus.VERIFIED, respDomains, finalEntry) else failed
        } catch (_: IOException) {
            // IOException is caught before the general Exception, so network errors are
            // UNREACHABLE while JSON errors are FAILED.
            unreachable
        } catch (_: Exception) {
            failed
        } finally {
            // Runs on every path, including the early returns above.
            conn.disconnect()
        }
    }

    // SHA256withECDSA 验签，出错返回 false
    fun verifySignature(payload: String, signature: String): Boolean = try {
        // A new Signature object per call means concurrent callers share no verifier state.
        Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            update(payload.toByteArray(Charsets.UTF_8))
        }.verify(Base64.decode(signature, Base64.DEFAULT))
    } catch (_: Exception) {
        // Invalid Base64 or a malformed signature throws, and this counts as a failed
        // verification.
        false
    }

    companion object {
        /**
         * Matches lowercase dotted hostnames with at least two labels, each 1 to 63 characters,
         * that do not start or end with a hyphen.
         */
        val domainPattern = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+\$")

        // latest.path 须为 /uploads/apk/ 下的单个 .apk 文件
        @JvmField
        val apkPathPattern = Regex("^/uploads/apk/[A-Za-z0-9._-]+\\.apk$")

        // v1 验签载荷：标识、host、nonce、逗号分隔的域名，以换行拼接
        fun buildLegacyPayload(host: String, nonce: String, domains: List<String>): String =
            listOf(
                "sampleco-app-entry/1",
                host,
                nonce,
                domains.joinToString(","),
            ).joinToString("\n")

        // v2 验签载荷：在 v1 字段之后追加 versionCode、versionName、path
        fun buildSignedPayload(host: String, nonce: String, domains: List<String>, entry: AppEntry): String =
            listOf(
                "sampleco-app-entry/2",
                host,
                nonce,
                domains.joinToString(","),
                entry.versionCode.toString(),
                entry.versionName,
                entry.path,
            ).joinToString("\n")

        // 最多读取 16384 字节响应体，读完关闭流
        fun readJsonBody(stream: InputStream): String {
            val buf = ByteArrayOutputStream()
            val chunk = ByteArray(4096)
            stream.use { input ->
                while (true) {
                    // This caps the total at 16384 bytes: after four full 4096-byte reads, toRead
                    // is 0 and the loop stops, leaving any remaining bytes unread.
                    val toRead = minOf(chunk.size, 16384 - buf.size())
                    if (toRead <= 0) break
                    val n = input.read(chunk, 0, toRead)
                    if (n < 0) break
                    buf.write(chunk, 0, n)
                }
            }
            // A body cut off at the limit usually fails JSON parsing, which fetchEntry reports as
            // FAILED.
            return buf.toString(Charsets.UTF_8.name())
        }

        /**
         * Precondition: index is valid for both arrays and results[index] is non-null.
         */
        fun selectCandidate(
            svc: AppEntryResolver,
            results: Array<FetchResult?>,
            candidates: List<String>,
            index: Int,
        ): String {
            // 选中结果的域名列表非空且有变化时，更新并持久化 learned 域名
            val learned = DomainLists.normalize(results[index]!!.domains)
            // Comparing normalized lists avoids rewriting preferences when nothing changed; an
            // empty list keeps the previously learned domains.
            if (learned.isNotEmpty() && learned != svc.learnedDomains) {
                svc.learnedDomains = learned
                svc.prefs.edit().putString("learned_domains", learned.joinToString(",")).apply()
            }
            // Replaced even when the chosen result has no valid entry, which resets activeEntry to
            // null.
            svc.activeEntry = results[index]!!.item
            return candidates[index]
        }

    }
}
