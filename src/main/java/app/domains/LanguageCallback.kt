/*
 * Stores the page's language and registers the push token for host again only when the language
 * changed, so repeated reads of the same language send nothing.
 */
package app.domains

import android.content.Context
import android.webkit.ValueCallback
import com.zalvitor.shell.MainActivity
import org.json.JSONTokener

// The page's language from evaluateJavascript, which gives it JSON-encoded ("\"en\"", or "null").
class LanguageCallback(private val activity: MainActivity, private val host: String) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        val decoded = runCatching { JSONTokener(value).nextValue() }.getOrNull()
        // Anything that is not a JSON string, such as "null", becomes empty; a longer tag is cut
        // to 16 characters, so "pt-BR-with-a-long-tail" becomes "pt-BR-with-a-lon".
        val language = ((decoded as? String) ?: "").take(16)
        val prefs = activity.getSharedPreferences("push", Context.MODE_PRIVATE)
        if (language == (prefs.getString("language", null) ?: "")) return
        prefs.edit().putString("language", language).apply()
        PushRegisterTask.registerAgain(activity, host)
    }
}
