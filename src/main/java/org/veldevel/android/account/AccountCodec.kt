/*
 * Converts the account model to and from JSON: userJson writes AccountUser fields under snake_case
 * keys, and parseUser reads them back. parseServers builds the server list and checks it.
 */
package org.veldevel.android.account

import org.json.JSONArray
import org.json.JSONObject

/** JSON codec for the v1 account API. */
internal fun userJson(u: AccountUser) = JSONObject()
    .put("id", u.id).put("username", u.username).put("nickname", u.nickname)
    .put("sang", u.sang).put("quota_bytes", u.quota).put("used_bytes", u.used)
    .put("expires_at", u.expiresAt).put("email", u.email).put("auto_renew", u.autoRenew)
    .put("plan_id", u.planId).put("seats", u.seats ?: JSONObject.NULL)

/**
 * Only id, username and sang are required; other fields fall back to empty, 0 or false. auto_renew
 * accepts true or 1, and seats becomes null when absent or JSON null.
 */
internal fun parseUser(j: JSONObject) = AccountUser(
    id = j.getString("id"), username = j.getString("username"),
    nickname = j.optString("nickname"), sang = j.getLong("sang"),
    quota = j.optLong("quota_bytes"), used = j.optLong("used_bytes"),
    expiresAt = j.optLong("expires_at"), email = j.optString("email"),
    autoRenew = j.optBoolean("auto_renew") || j.optInt("auto_renew") == 1,
    planId = j.optString("plan_id"),
    seats = if (j.has("seats") && !j.isNull("seats")) j.getInt("seats") else null,
)

/**
 * Each node needs id, name, host and port, while ready defaults to false; duplicate ids or more
 * than 100 nodes throw IllegalArgumentException.
 */
internal fun parseServers(j: JSONArray): List<ServerNode> =
    List(j.length()) { index ->
        j.getJSONObject(index).let { node ->
            ServerNode(
                id = node.getString("id"),
                name = node.getString("name"),
                host = node.getString("host"),
                port = node.getInt("port"),
                ready = node.optBoolean("ready"),
            )
        }
    }.also { servers ->
        require(servers.map { it.id }.distinct().size == servers.size && servers.size <= 100)
    }
