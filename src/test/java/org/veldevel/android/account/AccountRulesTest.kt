/*
 * Checks two account rules under Robolectric: which string resource failureResource picks for a
 * request path, HTTP status and response body, and when AccountStore.connectionProfile yields a
 * profile. The first test runs a table of cases through failureResource. The second writes one
 * good session into a store built on the Robolectric application and expects a profile for the
 * selected server's host. It then rewrites that session with one field spoiled at a time and
 * expects null each time, ending with invalidate.
 */
package org.veldevel.android.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.veldevel.android.R

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Test
    fun failureResourceMapsCodesByPathAndStatus() {
        // Each case pairs (path, status, body) with the expected resource; a body with no usable
        // code falls back by status, so a signup 400 with "not json" expects sign_up_invalid
        // rather than a field hint.
        val cases = listOf(
            Triple("/api/v1/signup", 400, """{"error":"invalid_username"}""") to R.string.sign_up_username_hint,
            Triple("/api/v1/signup", 400, """{"error":"invalid_email"}""") to R.string.sign_up_email_invalid,
            Triple("/api/v1/signup", 400, """{"error":"password_length"}""") to R.string.sign_up_password_hint,
            Triple("/api/v1/signup", 400, "not json") to R.string.sign_up_invalid,
            Triple("/api/v1/signup", 409, """{"error":"username_taken"}""") to R.string.username_unavailable,
            Triple("/api/v1/signup", 429, "{}") to R.string.sign_up_rate_limited,
            Triple("/api/v1/login", 429, "{}") to R.string.sign_in_rate_limited,
            Triple("/api/v1/login", 401, """{"error":"invalid_credentials"}""") to R.string.sign_in_invalid,
            Triple("/api/v1/me", 401, """{"error":"unauthorized"}""") to R.string.session_expired,
            Triple("/api/v1/connection?server_id=a", 403, """{"error":"quota_exhausted"}""") to R.string.quota_exhausted,
            Triple("/api/v1/connection?server_id=a", 403, """{"error":"plan_expired"}""") to R.string.plan_expired,
            Triple("/api/v1/connection?server_id=a", 403, "{}") to R.string.account_plan_required,
            Triple("/api/v1/connection?server_id=a", 503, "{}") to R.string.server_unavailable,
            Triple("/api/v1/servers", 500, "") to R.string.account_network_error,
            // Payment paths go by code first, then by status; a 401 there means session expiry.
            Triple("/api/v1/plans/purchase", 400, """{"error":"insufficient_sang"}""") to R.string.err_insufficient_sang,
            Triple("/api/v1/redeem", 404, """{"error":"invalid_code"}""") to R.string.err_code_invalid,
            Triple("/api/v1/payments/invoices/x", 404, "{}") to R.string.err_not_found,
            Triple("/api/v1/payments/methods", 503, "{}") to R.string.err_payments_unavailable,
            Triple("/api/v1/credits/ledger", 500, "{}") to R.string.account_network_error,
            Triple("/api/v1/plans/purchase", 401, """{"error":"insufficient_sang"}""") to R.string.session_expired,
        )
        // request.toString() puts the failing triple in the assertion message, as the cases carry
        // no names.
        cases.forEach { (request, expected) ->
            assertEquals(request.toString(), expected, failureResource(request.first, request.second, request.third))
        }
    }

    @Test
    fun connectionProfileNeedsAManagedUnexpiredEligibleSessionWithAMatchingLink() {
        val store = AccountStore(RuntimeEnvironment.getApplication())
        // Times are epoch seconds, so now + 3600 puts both the session and the plan an hour ahead.
        val now = System.currentTimeMillis() / 1000
        // A quota of 10 with 1 used leaves room; the used-up case below sets used to 10.
        val paid = AccountUser("u1", "alice", "", 0, quota = 10, used = 1, expiresAt = now + 3600)
        // Only fra-1 is flagged true, which the "server not ready" case relies on by selecting
        // hel-1.
        val servers = listOf(
            ServerNode("fra-1", "Frankfurt", "node1.example.net", 443, true),
            ServerNode("hel-1", "Helsinki", "node3.example.net", 443, false),
        )
        // Host node1.example.net and port 443 match fra-1, which the good session selects.
        val link = "vless://0d5e8a2c-4b7f-4f43-9a1e-6c2b3d4e5f60@node1.example.net:443" +
            "?security=tls&type=ws&sni=node1.example.net#Frankfurt"
        val good = AccountSession("t", now + 3600, paid, servers, "fra-1", link)
        assertNull("not managed", store.connectionProfile())
        store.write(good)
        assertEquals("node1.example.net", store.connectionProfile()?.server)
        // Each variant differs from good in one field, so each null is caused by that field alone;
        // every write replaces the previous session.
        listOf(
            "expired session" to good.with(expiresAt = now),
            "plan expired" to good.with(user = paid.copy(expiresAt = now - 1)),
            "quota used up" to good.with(user = paid.copy(used = 10)),
            "server not ready" to good.with(selectedId = "hel-1"),
            "no server selected" to good.with(selectedId = null),
            "no link" to good.with(uri = null),
            "link for another port" to good.with(uri = link.replace(":443?", ":8443?")),
        ).forEach { (why, session) ->
            store.write(session)
            assertNull(why, store.connectionProfile())
        }
        // With the session invalidated nothing is stored, as in the first check.
        store.invalidate()
        assertNull("no stored session", store.connectionProfile())
    }
}
