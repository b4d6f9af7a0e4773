/*
 * Turns server JSON into subscription models and converts sang amounts into display strings for
 * other currencies. Required fields are read with get*, which throws JSONException when a key is
 * missing; optional fields go through the nullable helpers below. Most keys are camelCase, but a
 * few are snake_case, such as quota_bytes and created_at. For pricing, convertSang divides by a
 * currency's sangPerUnit rate, formatCurrencyAmount picks the scale, priceInCurrency joins the two
 * with the currency code, and expectedCryptoAmount rounds payable amounts upward.
 */
package org.veldevel.android.subscription

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/** Floors a percentage, with a small epsilon so floating-point error just below
 * a whole number doesn't drop it by one. */
fun pctFloor(value: Double): Int =
    floor(value + 1e-6).toInt()

/**
 * Every kind other than "plan" is read as a sang grant.
 */
fun parseRedemption(r: JSONObject): Redemption = when (r.getString("kind")) {
    "plan" -> Redemption(months = r.getInt("months"), planName = r.getString("planName"))
    else -> Redemption(sang = r.getLong("sang"))
}

/**
 * These helpers return null when the key is absent or holds JSON null; otherwise they use the
 * throwing getters.
 */
private fun JSONObject.longOrNull(key: String): Long? =
    if (isNull(key) || !has(key)) null else getLong(key)
private fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key) || !has(key)) null else getInt(key)
private fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key) || !has(key)) null else getString(key)
/**
 * Each element must be a JSON object, because getJSONObject throws on anything else.
 */
private fun <T> JSONArray.map(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { getJSONObject(it).let(transform) }

fun parseCatalog(root: JSONObject): Catalog {
    // Each plan price arrives as a fraction and is scaled to a percentage, defaulting to 0 when
    // missing. For example, 0.29 becomes 28.999999999999996, which pctFloor then turns into 29.
    val plans = root.getJSONArray("plans").map { p ->
        Plan(
            id = p.getString("id"),
            name = p.getString("name"),
            quotaBytes = p.getLong("quota_bytes"),
            seats = p.intOrNull("seats"),
            prices = p.getJSONArray("prices").map { price ->
                PlanPrice(
                    months = price.getInt("months"),
                    sang = price.getLong("sang"),
                    discountPct = price.optDouble("discountPct", 0.0) * 100,
                )
            },
        )
    }
    // A custom offer exists only when the "custom" object is present and its enabled flag is true;
    // optBoolean treats a missing flag as false.
    val custom = root.optJSONObject("custom")?.takeIf { it.optBoolean("enabled") }?.let { c ->
        val quotaGb = c.getJSONObject("quotaGb")
        val seats = c.getJSONObject("seats")
        val pricing = c.getJSONObject("pricing")
        // Keys are month counts written as strings, so {"12": 10} becomes 12 to 10.0. A
        // non-numeric key throws NumberFormatException, and the values are kept exactly as the
        // server sends them.
        val discountsPct = c.getJSONObject("discountsPct")
        val offer = CustomOffer(
            minGb = quotaGb.getInt("min"),
            maxGb = quotaGb.getInt("max"),
            stepGb = quotaGb.getInt("step"),
            minSeats = seats.getInt("min"),
            maxSeats = seats.getInt("max"),
            includedSeats = seats.getInt("included"),
            months = c.getJSONArray("months").let { a -> (0 until a.length()).map { a.getInt(it) } },
            discountsPct = discountsPct.keys().asSequence()
                .associate { it.toInt() to discountsPct.getDouble(it) },
            sangPerStep = pricing.getLong("sangPerStep"),
            cheapUpToGb = pricing.getInt("cheapUpToGb"),
            sangPerStepAfter = pricing.getLong("sangPerStepAfter"),
            sangPerExtraSeat = pricing.getLong("sangPerExtraSeat"),
        )
        // An offer without a positive step or with inverted ranges is dropped.
        offer.takeIf { it.stepGb > 0 && it.minGb <= it.maxGb && it.minSeats <= it.maxSeats }
    }
    // custom is null when the offer is absent, disabled, or rejected by the range check.
    return Catalog(plans, custom)
}

/**
 * Every quote field is required, so a reply missing any of them throws.
 */
fun parseQuote(q: JSONObject) = Quote(
    quotaGb = q.getInt("quotaGb"),
    seats = q.getInt("seats"),
    months = q.getInt("months"),
    storageSang = q.getLong("storageSang"),
    extraSeats = q.getInt("extraSeats"),
    seatSang = q.getLong("seatSang"),
    monthlySang = q.getLong("monthlySang"),
    subtotalSang = q.getLong("subtotalSang"),
    discountPct = q.getDouble("discountPct"),
    discountSang = q.getLong("discountSang"),
    totalSang = q.getLong("totalSang"),
    totalQuotaGb = q.getInt("totalQuotaGb"),
)

/**
 * sangPerUnit may be null, and convertSang then yields null for that currency.
 */
fun parseCurrencies(a: JSONArray) = a.map {
    Currency(
        code = it.getString("code"),
        kind = it.getString("kind"),
        name = it.getString("name"),
        sangPerUnit = it.stringOrNull("sangPerUnit"),
    )
}

/**
 * Here sangPerUnit is required, while the minimum and maximum limits are optional.
 */
fun parseMethods(root: JSONObject) = root.getJSONArray("methods").map {
    PayMethod(
        chain = it.getString("chain"),
        name = it.getString("name"),
        sangPerUnit = it.getString("sangPerUnit"),
        minSang = it.longOrNull("minSang"),
        maxSang = it.longOrNull("maxSang"),
    )
}

/**
 * Fields read with the OrNull helpers come out null when the server leaves them out or sends null.
 */
fun parseInvoice(json: JSONObject) = Invoice(
    id = json.getString("id"),
    chain = json.getString("chain"),
    sangAmount = json.getLong("sangAmount"),
    amount = json.getString("amount"),
    sangPerUnit = json.getString("sangPerUnit"),
    address = json.getString("address"),
    status = json.getString("status"),
    createdAt = json.getLong("createdAt"),
    expiresAt = json.getLong("expiresAt"),
    txid = json.stringOrNull("txid"),
    receivedAmount = json.stringOrNull("receivedAmount"),
    creditedSang = json.longOrNull("creditedSang"),
    seenConfirmations = json.intOrNull("seenConfirmations"),
    requiredConfirmations = json.intOrNull("requiredConfirmations"),
    uri = json.stringOrNull("uri"),
)

/**
 * Each array element is parsed with the same rules as a single invoice.
 */
fun parseInvoices(a: JSONArray) = a.map(::parseInvoice)

/**
 * The timestamp key here is snake_case (created_at), unlike the camelCase keys on invoices.
 */
fun parseLedger(a: JSONArray) = a.map {
    LedgerEntry(
        delta = it.getLong("delta"),
        balance = it.getLong("balance"),
        reason = it.getString("reason"),
        createdAt = it.getLong("created_at"),
    )
}

/**
 * Returns null when the rate is missing, unparsable, zero or negative. Otherwise it divides to 12
 * places with HALF_UP, so 1000 sang at rate "3" gives 333.333333333333.
 */
fun convertSang(sang: Long, currency: Currency): BigDecimal? =
    currency.sangPerUnit?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
        ?.let { BigDecimal(sang).divide(it, 12, RoundingMode.HALF_UP) }

fun formatCurrencyAmount(value: BigDecimal, currency: Currency): String {
    // IRT uses 0 decimals, other fiat codes use 2, and everything else uses 8.
    val scale = when {
        currency.code == "IRT" -> 0
        currency.kind == "fiat" -> 2
        else -> 8
    }
    // Fiat amounts keep trailing zeros, so 5 becomes "5.00". Other amounts strip them, so
    // 0.12300000 becomes "0.123". toPlainString keeps a stripped 100 as "100" rather than "1E+2".
    return value.setScale(scale, RoundingMode.HALF_UP)
        .let { if (currency.kind == "fiat") it else it.stripTrailingZeros() }
        .toPlainString()
}

/**
 * The code is cut at its first underscore, so "USDT_ERC20" is shown as "USDT". The result is null
 * when the currency or its rate is unusable.
 */
fun priceInCurrency(sang: Long, currency: Currency?): String? =
    currency?.let { cur ->
        convertSang(sang, cur)?.let { "${formatCurrencyAmount(it, cur)} ${cur.code.substringBefore('_')}" }
    }

/**
 * Rounding UP keeps the requested amount at or above the exact value; 1000 sang at rate "3" with 8
 * decimals gives 333.33333334.
 */
fun expectedCryptoAmount(sang: Long, rate: String, decimals: Int = 8): String? =
    rate.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
        ?.let { BigDecimal(sang).divide(it, decimals, RoundingMode.UP).toPlainString() }

/**
 * Any chain not listed uses 8 decimals.
 */
fun cryptoDecimals(chain: String): Int = when (chain) {
    "ETH" -> 18
    "XMR" -> 12
    "USDT_ERC20" -> 6
    else -> 8
}
