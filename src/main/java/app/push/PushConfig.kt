package app.push

object PushConfig {
    // The site's push API, under each allowed domain.
    @JvmStatic
    fun apiBase(): String = "/api/push"
}
