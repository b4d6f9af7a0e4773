package org.veldevel.policy

/** Whether a content filter is on; ADS follows [Policy.adBlocking]. */
fun Policy.filterEnabled(filter: ContentFilter) = when (filter) {
    ContentFilter.ADS -> adBlocking
    else -> filter in contentFilters
}

/** Enabled filters, without SAFE_SEARCH. */
fun Policy.enabledFilters(): List<ContentFilter> =
    ContentFilter.entries.filter { filterEnabled(it) && it != ContentFilter.SAFE_SEARCH }
