package app.domains

// The latest APK that a verified /api/app-entry answer names.
data class AppEntry(
    @JvmField val versionCode: Int,
    @JvmField val versionName: String,
    @JvmField val path: String,
)
