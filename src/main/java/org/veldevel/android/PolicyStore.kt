/*
 * Turns a Policy into one JSON object and back, field by field. Routes and content filters are
 * stored by their enum names, and CIDRs by their string form. read and write must agree on every
 * key. getString, getJSONArray and getBoolean throw JSONException when a key is missing, and
 * Route.valueOf and ContentFilter.valueOf throw on an unknown name. So a file that lacks any field
 * or holds a renamed constant fails to load instead of falling back to defaults.
 */
package org.veldevel.android

import android.content.Context
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import org.veldevel.policy.AppRule
import org.veldevel.policy.Cidr
import org.veldevel.policy.ContentFilter
import org.veldevel.policy.DomainRule
import org.veldevel.policy.IpRule
import org.veldevel.policy.Policy
import org.veldevel.policy.Route
import java.io.File

/**
 * Keeps the policy as JSON in the app's private files. AtomicFile writes aside and swaps the new
 * file in only when the write is complete, so a failed write leaves the last saved policy.
 */
class PolicyStore(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "policy.json"))

    /** The stored policy, or a fresh [Policy] when nothing is stored yet. */
    fun read(): Policy {
        // Only a missing file yields the default Policy; a file that exists but does not parse
        // throws instead.
        if (!file.baseFile.exists()) return Policy()
        val json = JSONObject(String(file.readFully(), Charsets.UTF_8))
        return Policy(
            defaultRoute = Route.valueOf(json.getString("defaultRoute")),
            apps = json.getJSONArray("apps").objects().map {
                AppRule(it.getString("packageName"), Route.valueOf(it.getString("route")), it.getBoolean("sensitive"))
            },
            ips = json.getJSONArray("ips").objects().map {
                // Cidr.parse reads back the text that write produced with cidr.toString().
                IpRule(Cidr.parse(it.getString("cidr")), Route.valueOf(it.getString("route")))
            },
            adBlocking = json.getBoolean("adBlocking"),
            blockedDomains = json.getJSONArray("blockedDomains").strings().toSet(),
            allowedDomains = json.getJSONArray("allowedDomains").strings().toSet(),
            domainRules = json.getJSONArray("domainRules").objects().map {
                DomainRule(it.getString("domain"), Route.valueOf(it.getString("route")))
            },
            contentFilters = json.getJSONArray("contentFilters").strings().map { ContentFilter.valueOf(it) }.toSet(),
        )
    }

    fun write(policy: Policy) {
        val json = JSONObject()
            .put("defaultRoute", policy.defaultRoute.name)
            .put("apps", JSONArray(policy.apps.map {
                JSONObject().put("packageName", it.packageName).put("route", it.route.name).put("sensitive", it.sensitive)
            }))
            .put("ips", JSONArray(policy.ips.map { JSONObject().put("cidr", it.cidr.toString()).put("route", it.route.name) }))
            .put("adBlocking", policy.adBlocking)
            .put("blockedDomains", JSONArray(policy.blockedDomains.toList()))
            .put("allowedDomains", JSONArray(policy.allowedDomains.toList()))
            .put("domainRules", JSONArray(policy.domainRules.map { JSONObject().put("domain", it.domain).put("route", it.route.name) }))
            .put("contentFilters", JSONArray(policy.contentFilters.map { it.name }))
        // startWrite opens a separate new file, so the saved policy stays in place until
        // finishWrite succeeds.
        val out = file.startWrite()
        try {
            out.write(json.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (e: Exception) {
            // failWrite closes the stream and discards the partial new file.
            file.failWrite(out)
            // The exception is rethrown so the caller still learns the save failed.
            throw e
        }
    }

    /**
     * Uses an index loop because JSONArray offers no typed iteration; getJSONObject throws if an
     * element is not an object.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun JSONArray.strings() = (0 until length()).map { getString(it) }
}
