/*
 * Example: " Site2.Example " becomes "site2.example". A later duplicate is dropped, and any string
 * that fails domainPattern is removed.
 */
package common

import app.domains.AppEntryResolver
import java.util.Locale

object DomainLists {
    // Learned domains: trimmed, lowercased, kept once each and only when they are valid host names.
    fun normalize(domains: List<String>): List<String> =
        domains.map { it.trim().lowercase(Locale.ROOT) }.filter { AppEntryResolver.domainPattern.matches(it) }.distinct()
}
