package org.veldevel.policy

/** The user's routing rules as data. The evaluator turns this + one flow into a verdict. */
data class Policy(
    val defaultRoute: Route = Route.PROXY,
    val apps: List<AppRule> = emptyList(),
    val ips: List<IpRule> = emptyList(),
    /** Read as the switch of the ADS filter. */
    val adBlocking: Boolean = false,
    val blockedDomains: Set<String> = emptySet(),
    val allowedDomains: Set<String> = emptySet(),
    val domainRules: List<DomainRule> = emptyList(),
    /** Enabled content filters; ADS is read from [adBlocking] instead. */
    val contentFilters: Set<ContentFilter> = emptySet(),
)
