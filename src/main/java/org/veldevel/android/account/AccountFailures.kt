/*
 * Turns a failed HTTP call (path, status, body) into a display string resource. The body's "error"
 * code is read, and requests under the payment paths that are not 401 map by that code. All other
 * requests map mainly by status, using the code only for 400 and 403.
 */
@file:JvmName("AccountFailureKt")

package org.veldevel.android.account

import org.json.JSONObject
import org.veldevel.android.R

/** Translates closed server error codes, never server prose, into display resources. */
fun failureResource(path: String, status: Int, body: String): Int {
    // A body that is not JSON, or has no "error" field, gives an empty code.
    val code = runCatching { JSONObject(body).optString("error") }.getOrDefault("")
    // Payment paths are the plans, payments and credits prefixes plus exactly /api/v1/redeem; for
    // example, /api/v1/payments/x with status 400 and code "code_used" gives err_code_used.
    val payment = path.startsWith("/api/v1/plans") || path.startsWith("/api/v1/payments") ||
        path.startsWith("/api/v1/credits") || path == "/api/v1/redeem"
    if (payment && status != 401) return when (code) {
        "invalid_custom_plan", "invalid_period", "invalid_number", "free_assignment_only" ->
            R.string.err_invalid_choice
        "custom_plan_disabled" -> R.string.err_custom_disabled
        "invalid_code" -> R.string.err_code_invalid
        "code_used" -> R.string.err_code_used
        "code_expired" -> R.string.err_code_expired
        "rate_limited" -> R.string.err_code_rate_limited
        "code_unavailable" -> R.string.err_code_unavailable
        "active_paid_plan" -> R.string.err_active_paid_plan
        "active_plan" -> R.string.err_active_plan
        "insufficient_sang" -> R.string.err_insufficient_sang
        "too_many_pending_payments" -> R.string.err_too_many_pending
        "payment_amount_range" -> R.string.err_amount_range
        "payment_rejected" -> R.string.err_payments_unavailable
        "payments_unavailable", "gateway_key_rejected" -> R.string.err_payments_unavailable
        "payment_method_unavailable" -> R.string.err_method_unavailable
        "unauthorized" -> R.string.session_expired
        else -> when (status) {
            // Unknown payment codes fall back by status: 404 gives not found, 502 or 503 gives
            // payments unavailable, and anything else gives a network error.
            404 -> R.string.err_not_found
            502, 503 -> R.string.err_payments_unavailable
            else -> R.string.account_network_error
        }
    }
    return when (status) {
        // Each 400 code maps to the signup field hint it concerns; other codes give the generic
        // invalid-signup message.
        400 -> when (code) {
            "invalid_username" -> R.string.sign_up_username_hint
            "invalid_email" -> R.string.sign_up_email_invalid
            "password_length" -> R.string.sign_up_password_hint
            else -> R.string.sign_up_invalid
        }
        // A 401 on a path ending in "login", such as /api/v1/login, means bad credentials; every
        // other path, payment paths included, means the session expired.
        401 -> if (path.endsWith("login")) R.string.sign_in_invalid else R.string.session_expired
        403 -> when (code) {
            "quota_exhausted" -> R.string.quota_exhausted
            "plan_expired" -> R.string.plan_expired
            else -> R.string.account_plan_required
        }
        409 -> R.string.username_unavailable
        // A 429 on signup gets its own message; every other path uses the sign-in one.
        429 -> if (path.endsWith("signup")) R.string.sign_up_rate_limited else R.string.sign_in_rate_limited
        503 -> R.string.server_unavailable
        else -> R.string.account_network_error
    }
}
