/*
 * Registers one token for one domain through PushRegistrar. registerAgain builds such a task from
 * the stored token_sent and runs it on PushRegistrar's executor.
 */
package app.domains

import android.content.Context

class PushRegisterTask(private val context: Context, private val token: String, private val domain: String) : Runnable {
    override fun run() = PushRegistrar.registerPushToken(context, token, domain)

    companion object {
        // Registers the last sent token again for host, once its state may have changed.
        fun registerAgain(context: Context, host: String?) {
            val token = context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token_sent", null)
            // Nothing runs until a token has been sent once and a host is known.
            if (token != null && host != null) PushRegistrar.executor.execute(PushRegisterTask(context, token, host))
        }
    }
}
