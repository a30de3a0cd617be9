/*
 * Asks the domains one after another in run, stopping at the first VERIFIED answer. It then hands
 * its choice back through runOnUiThread, and TaskRunnable receives kind and path unchanged.
 */
package app.tasks

import app.domains.AppEntryResolver
import app.domains.FetchResult
import app.domains.FetchStatus
import com.zalvitor.shell.MainActivity

/**
 * The background half of a load: asks the candidate domains for their entry (the stored
 * last_domain first while it is allowed, then the built-in and learned ones, each once), chooses
 * one, and runs TaskRunnable on the UI thread with its host, or null when none answered.
 */
class EntryLoader(private val activity: MainActivity, private val kind: Int, private val path: String) : Runnable {
    override fun run() {
        val resolver = activity.domainChecker
        val last = resolver.prefs.getString("last_domain", null)?.takeIf { resolver.isAllowedHost(it) }
        // distinct keeps the first occurrence, so a stored last_domain that is also built in is
        // asked first and only once.
        val candidates = (listOfNotNull(last) + resolver.builtIn + resolver.learnedDomains).distinct()
        val results = arrayOfNulls<FetchResult>(candidates.size)
        for (i in candidates.indices) {
            results[i] = resolver.fetchEntry(candidates[i])
            // Domains after a VERIFIED one are never asked and stay null, which choose skips.
            if (results[i]!!.status == FetchStatus.VERIFIED) break
        }
        // Example: UNREACHABLE, CHALLENGED, FAILED gives index 1; all UNREACHABLE, or no
        // candidates at all, gives -1 and a null host.
        val index = choose(results)
        val host = if (index < 0) null else AppEntryResolver.selectCandidate(resolver, results, candidates, index)
        activity.runOnUiThread(TaskRunnable(activity, host, path, kind))
    }

    companion object {
        // The first VERIFIED answer, else the first CHALLENGED, else the first FAILED; -1 when
        // no domain answered.
        fun choose(results: Array<FetchResult?>): Int {
            for (status in arrayOf(FetchStatus.VERIFIED, FetchStatus.CHALLENGED, FetchStatus.FAILED)) {
                val index = results.indexOfFirst { it?.status == status }
                if (index >= 0) return index
            }
            return -1
        }
    }
}
