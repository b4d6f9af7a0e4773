package org.veldevel.android.account

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import org.veldevel.android.ProfileVault
import org.veldevel.policy.VlessImporter
import org.veldevel.policy.VlessProfile

/** Stores the managed account session in a ProfileVault and the managed flag in preferences. */
class AccountStore(context: Context) : SessionStorage {
    private val prefs = context.getSharedPreferences("account-mode", Context.MODE_PRIVATE)
    private val vault = ProfileVault(context, file = "account.bin", domain = "sang-account-aes256-v1")
    override val managed get() = prefs.getBoolean("managed", false)

    override fun write(session: AccountSession) {
        // The flag is committed first, and check throws if that commit fails. A failing vault
        // write then leaves the flag set without the new session.
        check(prefs.edit().putBoolean("managed", true).commit())
        vault.write(JSONObject().put("token", session.token).put("expiresAt", session.expiresAt)
            .put("user", userJson(session.user))
            .put("servers", JSONArray().apply {
                session.servers.forEach { put(JSONObject().put("id", it.id).put("name", it.name)
                    .put("host", it.host).put("port", it.port).put("ready", it.ready)) }
            })
            .put("selectedId", session.selectedId).put("uri", session.uri).toString())
    }

    /**
     * org.json drops keys put with null, so optString gives an empty string, mapped back to null;
     * a stored empty string also reads as null.
     */
    override fun read(): AccountSession? = vault.read()?.let { JSONObject(it).run { AccountSession(
        getString("token"), getLong("expiresAt"), parseUser(getJSONObject("user")),
        parseServers(getJSONArray("servers")),
        optString("selectedId").takeIf { it.isNotEmpty() }, optString("uri").takeIf { it.isNotEmpty() }) } }

    /**
     * The managed flag stays set; only useManual clears it.
     */
    override fun invalidate() {
        vault.delete()
    }

    /** Switches to manual profiles: deletes the stored session and clears the managed flag. */
    fun useManual() {
        vault.delete()
        check(prefs.edit().putBoolean("managed", false).commit())
    }

    /**
     * Returns the profile for the selected server when the managed session is unexpired and eligible
     * and its URI matches the selected server's host and port; null otherwise.
     */
    fun connectionProfile(): VlessProfile? {
        if (!managed) return null
        val session = read() ?: return null
        // expiresAt is in seconds; an expiry equal to the current second already counts as
        // expired.
        if (session.expiresAt <= System.currentTimeMillis() / 1000 ||
            !session.user.eligible || session.selected?.ready != true) return null
        val uri = session.uri ?: return null
        val parsed = VlessImporter.parse(uri)
        if (parsed.server != session.selected?.host || parsed.port != session.selected?.port)
            return null
        return parsed
    }
}
