/*
 * Lists content categories, each carrying a lowercase key string.
 */
package org.veldevel.policy

enum class ContentFilter(val key: String) {
    ADS("ads"),
    TRACKERS("trackers"),
    ADULT("adult"),
    MALWARE("malware"),
    PHISHING("phishing"),
    SOCIAL("social"),
    GAMBLING("gambling"),
    SAFE_SEARCH("safe_search"),
}
