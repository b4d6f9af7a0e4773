package org.veldevel.android

/**
 * Settings pages, each with its title resource.
 */
enum class SettingsPage(val title: Int) {
    /**
     * restore matches these entry names, so renaming an entry makes saved names for it restore as
     * null.
     */
    SPLIT(R.string.split_tunneling),
    APPS(R.string.routing_title),
    IP(R.string.ip_title),
    DOMAINS(R.string.domain_rules),
    PROTECTION(R.string.protection_title),
    CONTENT_BLOCKER(R.string.content_blocking),
    LANGUAGE(R.string.language);

    /** The page above this one, or null for top-level pages. */
    val parent: SettingsPage?
        get() = when (this) {
            // Only these three pages nest, all under SPLIT.
            APPS, IP, DOMAINS -> SPLIT
            else -> null
        }

    companion object {
        /**
         * Looks up a page by its saved name: an unknown name gives null, and
         * `ADBLOCK` maps to `CONTENT_BLOCKER`.
         */
        fun restore(name: String?): SettingsPage? {
            if (name == "ADBLOCK") return CONTENT_BLOCKER
            return entries.firstOrNull { it.name == name }
        }
    }
}
