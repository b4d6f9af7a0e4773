/*
 * Fixed sample data for previews: a catalog of three plans plus a custom offer, a user, a session
 * holding that user, two currencies and a pending invoice. Constructor arguments passed by
 * position are left as they are, so check each class's parameter order before changing one. The
 * fixed byte counts and timestamps keep rendered previews the same on every run.
 */
package org.veldevel.android

import org.veldevel.android.account.AccountSession
import org.veldevel.android.account.AccountUser
import org.veldevel.android.subscription.Catalog
import org.veldevel.android.subscription.Currency
import org.veldevel.android.subscription.CustomOffer
import org.veldevel.android.subscription.Invoice
import org.veldevel.android.subscription.Plan
import org.veldevel.android.subscription.PlanPrice

// ── Preview placeholders ───────────────────────────────────────────────────

val previewCatalog = Catalog(
    plans = listOf(
        Plan(
            id = "free",
            name = "Free",
            quotaBytes = 0,
            seats = null,
            prices = listOf(PlanPrice(1, 0, 0.0)),
        ),
        Plan(
            id = "starter",
            name = "Starter",
            quotaBytes = 20_000_000_000,
            seats = 2,
            prices = listOf(
                PlanPrice(1, 20, 0.0),
                PlanPrice(3, 55, 8.3),
                PlanPrice(12, 210, 12.5),
            ),
        ),
        Plan(
            id = "pro",
            name = "Pro",
            quotaBytes = 100_000_000_000,
            seats = 5,
            prices = listOf(
                PlanPrice(1, 80, 0.0),
                PlanPrice(3, 216, 10.0),
                PlanPrice(12, 768, 20.0),
            ),
        ),
    ),
    custom = CustomOffer(
        20,
        500,
        20,
        5,
        15,
        5,
        listOf(1, 3, 12),
        mapOf(1 to 0.0, 3 to 5.0, 12 to 7.0),
        5,
        80,
        4,
        3,
    ),
)

// Fixed byte counts and timestamps keep previews stable.
val previewUser = AccountUser(
    id = "preview",
    username = "preview",
    nickname = "",
    sang = 120,
    quota = 20_000_000_000,
    used = 4_000_000_000,
    expiresAt = 1_900_000_000,
    planId = "starter",
    seats = 2,
)

/**
 * Top-level properties in one file are initialised in declaration order, so previewUser must stay
 * above this declaration. Otherwise it is still null when the session is built.
 */
val previewSession = AccountSession(
    "",
    Long.MAX_VALUE,
    previewUser,
    emptyList(),
    null,
)

/**
 * One "fiat" entry and one "crypto" entry, so previews can show both kinds.
 */
val previewCurrencies = listOf(
    Currency("USD", "fiat", "US Dollar", "20"),
    Currency("BTC", "crypto", "Bitcoin", "1000000"),
)

/**
 * The "BTC" code matches the BTC entry in previewCurrencies. The closing bitcoin URI repeats the
 * address and the "0.00020000" amount given earlier, so change them together or the invoice will
 * disagree with itself.
 */
val previewInvoice = Invoice(
    "11111111-2222-3333-4444-555555555555",
    "BTC",
    200,
    "0.00020000",
    "1000000",
    "bc1qexampleaddress0000000000000000000000",
    "pending",
    1_900_000_000,
    4_000_000_000,
    "tx",
    null,
    null,
    1,
    3,
    "bitcoin:bc1qexampleaddress0000000000000000000000?amount=0.00020000",
)
