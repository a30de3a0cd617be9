/*
 * EntryLoader ranks answers VERIFIED, then CHALLENGED, then FAILED, and never chooses an
 * UNREACHABLE domain.
 */
package app.domains

enum class FetchStatus { VERIFIED, FAILED, UNREACHABLE, CHALLENGED }

// One domain's answer to /api/app-entry: its status, the domains it lists and its latest APK.
data class FetchResult(val status: FetchStatus, val domains: List<String>, val item: AppEntry?)
