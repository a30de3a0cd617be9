// Stand-in for the Firebase app registry: one app, whose project id is the push.projectId
// setting; no app is configured without it.
package common

class PushApp(val options: Options?) {
    class Options(val projectId: String?)

    fun checkActive() {}

    companion object {
        /**
         * Builds a new app from the property on every call, where Firebase returns the apps
         * initialized once.
         */
        @JvmStatic
        fun getApps(): List<PushApp> =
            listOfNotNull(System.getProperty("push.projectId")?.let { PushApp(Options(it)) })
    }
}
