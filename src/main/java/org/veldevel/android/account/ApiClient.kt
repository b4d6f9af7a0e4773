/*
 * Sends account API requests through libbox and turns every outcome other than a parsed 200
 * response into an AccountFailure. Both public methods route through call, which passes the
 * platform hook to the library. They then parse the returned body as a JSON object or a JSON
 * array.
 */
package org.veldevel.android.account

import android.content.Context
import go.Seq
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SangAPIPlatform
import org.json.JSONArray
import org.json.JSONObject
import org.veldevel.android.R
import org.veldevel.android.vpn.SangVpnService

class ApiClient(context: Context) {
    private val platform = object : SangAPIPlatform {
        override fun protect(fd: Int): Boolean = SangVpnService.protectAccountSocket(fd)
    }

    init {
        // Registers the application context with the Go runtime bridge before any request can run.
        Seq.setContext(context.applicationContext)
    }

    fun request(method: String, path: String, token: String = "", body: String = ""): JSONObject =
        try {
            JSONObject(call(method, path, token, body))
        } catch (failure: AccountFailure) {
            throw failure
        } catch (_: Exception) {
            throw AccountFailure(R.string.account_network_error)
        }

    fun requestArray(method: String, path: String, token: String = "", body: String = ""): JSONArray =
        try {
            JSONArray(call(method, path, token, body))
        } catch (failure: AccountFailure) {
            throw failure
        } catch (_: Exception) {
            throw AccountFailure(R.string.account_network_error)
        }

    private fun call(method: String, path: String, token: String, body: String): String {
        val response = try {
            Libbox.sangAPIRequest(method, path, token, body, platform)
        } catch (_: Exception) {
            throw AccountFailure(R.string.account_network_error)
        }
        if (response.status == 200) return response.body
        val resource = failureResource(path, response.status, response.body)
        // A 401 outside of a login request means the stored session is no longer valid.
        val reloginRequired = response.status == 401 && !path.endsWith("login")
        throw AccountFailure(resource, reloginRequired)
    }
}
