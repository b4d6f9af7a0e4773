/*
 * Tests shop rules without MainActivity: the custom plan card on its own, the price and crypto
 * amount helpers, and AccountApi's failure codes against SangBackend. customCardTexts composes
 * CustomPlanCard alone in a bare ComponentActivity and idles the main looper. It then finds the
 * Compose root view and collects every text in the unmerged semantics tree. The payment test calls
 * AccountApi directly and checks that each AccountFailure carries the expected string resource.
 */
package org.veldevel.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.veldevel.android.account.AccountApi
import org.veldevel.android.account.AccountFailure
import org.veldevel.android.subscription.Currency
import org.veldevel.android.subscription.CustomOffer
import org.veldevel.android.subscription.PurchaseOrder
import org.veldevel.android.subscription.Quote
import org.veldevel.android.subscription.cryptoDecimals
import org.veldevel.android.subscription.expectedCryptoAmount
import org.veldevel.android.subscription.priceInCurrency
import stub.backend.SangBackend

@RunWith(RobolectricTestRunner::class)
class ShopRulesTest {
    /** Texts the custom plan card shows for [quote] while 20 GB, 5 seats and 1 month are chosen. */
    private fun customCardTexts(quote: Quote): List<String> {
        val offer = CustomOffer(20, 500, 20, 5, 15, 5, listOf(1), mapOf(1 to 0.0), 5, 80, 4, 3)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Every callback is a no-op and ShopState holds only the quote, so the card's texts depend
        // on the quote alone.
        activity.setContent { SangTheme { CustomPlanCard(offer, 1, ShopState(quote = quote), null, { _, _, _ -> }, {}) } }
        shadowOf(Looper.getMainLooper()).idle()
        // Searches the view tree depth-first for the first view that implements ViewRootForTest,
        // the Compose host that exposes the semantics owner; it returns null when no view does.
        fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        val texts = ArrayList<String>()
        // Reads the unmerged tree, so each text is collected on its own instead of being merged
        // into a parent node.
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        // checkNotNull fails if setContent produced no Compose root.
        walk(checkNotNull(root(activity.window.decorView)).semanticsOwner.unmergedRootSemanticsNode)
        return texts
    }

    @Test
    fun customCardShowsOnlyTheQuoteThatEchoesTheChoice() {
        val context = RuntimeEnvironment.getApplication()
        val total = context.getString(R.string.sang_amount, "777")
        val calculating = context.getString(R.string.price_calculating)
        // The first three values, 20, 5 and 1, match the card's chosen size, seats and term, so
        // the card shows this quote's 777 total.
        val echoed = customCardTexts(Quote(20, 5, 1, 5, 0, 0, 5, 5, 0.0, 0, 777, 20))
        assertTrue(total in echoed)
        assertFalse(calculating in echoed)
        // A quote for another size, seat count or term is stale and is not shown.
        listOf(Quote(40, 5, 1, 5, 0, 0, 5, 5, 0.0, 0, 777, 40), Quote(20, 6, 1, 5, 1, 3, 8, 8, 0.0, 0, 777, 20),
            Quote(20, 5, 3, 5, 0, 0, 5, 15, 0.0, 0, 777, 60)).forEach { stale ->
            val shown = customCardTexts(stale)
            // Each stale quote differs in one of the first three values (40 GB, 6 seats or 3
            // months), so the card keeps showing the calculating text instead of the total.
            assertFalse(total in shown)
            assertTrue(calculating in shown)
        }
    }

    @Test
    fun priceInDisplayCurrency() {
        // The price is the amount divided by the rate: 20 / 20 gives 1.00 USD, 20 / 0.0003 gives
        // 66667 IRT rounded to whole units, and 20 / 1200000 gives 0.00001667 BTC.
        assertEquals("1.00 USD", priceInCurrency(20, Currency("USD", "fiat", "US Dollar", "20")))
        assertEquals("66667 IRT", priceInCurrency(20, Currency("IRT", "fiat", "Iranian Toman", "0.0003")))
        assertEquals("0.00001667 BTC", priceInCurrency(20, Currency("BTC", "crypto", "Bitcoin", "1200000")))
        assertEquals("1 USDT", priceInCurrency(20, Currency("USDT_ERC20", "crypto", "Tether", "20")))
        // A missing rate, a zero rate or no currency at all gives null instead of a price.
        assertNull(priceInCurrency(20, Currency("GBP", "fiat", "Pound", null)))
        assertNull(priceInCurrency(20, Currency("EUR", "fiat", "Euro", "0")))
        assertNull(priceInCurrency(20, null))
    }

    @Test
    fun invoiceAmountRoundsUpToTheChainsDecimals() {
        // 100 / 1200000 is 0.0000833…; it is rounded up at 8 decimals to 0.00008334, not down. 100
        // / 3 at 12 decimals ends in 4 for the same reason, and 100 / 20 is padded to six
        // decimals.
        assertEquals("0.00008334", expectedCryptoAmount(100, "1200000", cryptoDecimals("BTC")))
        assertEquals("33.333333333334", expectedCryptoAmount(100, "3", cryptoDecimals("XMR")))
        assertEquals("5.000000", expectedCryptoAmount(100, "20", cryptoDecimals("USDT_ERC20")))
        assertEquals(18, cryptoDecimals("ETH"))
        // A zero rate and a rate that is not a number both give null.
        assertNull(expectedCryptoAmount(100, "0"))
        assertNull(expectedCryptoAmount(100, "n/a"))
    }

    @Test
    fun paymentPathsFailWithTheirCodes() {
        // Reset first so that "payer" is free to sign up.
        SangBackend.reset()
        val api = AccountApi(RuntimeEnvironment.getApplication())
        val session = api.signup("payer", "correct-horse-9", "")
        // Passes only when the call throws AccountFailure with [expected]; no throw fails the
        // test, and any other exception type propagates out of the test.
        fun fails(expected: Int, call: () -> Unit) {
            try {
                call()
                fail("no failure for ${expected}")
            } catch (failure: AccountFailure) {
                assertEquals(expected, failure.resource)
            }
        }
        fails(R.string.err_amount_range) { api.createInvoice(session, "BTC", 5, "k1") }
        fails(R.string.err_method_unavailable) { api.createInvoice(session, "LTC", 100, "k2") }
        fails(R.string.err_invalid_choice) { api.quote(30, 5, 1) }
        // The new account has no sang, so a custom purchase fails for lack of funds.
        fails(R.string.err_insufficient_sang) { api.buy(session, PurchaseOrder("custom", 1, false, "k3", gb = 20, seats = 5)) }
        fails(R.string.err_code_invalid) { api.redeem(session, "NOPE") }
        fails(R.string.err_not_found) { api.invoice(session, "missing") }
        // The same idempotency key gives the same invoice.
        val first = api.createInvoice(session, "BTC", 100, "k4")
        // Reusing the idempotency key "k4" returns the same invoice id instead of a second
        // invoice.
        assertEquals(first.id, api.createInvoice(session, "BTC", 100, "k4").id)
        // 50 sang is enough to buy starter, so the next starter purchase fails only because a plan
        // is already active.
        SangBackend.users.getValue("payer").sang = 50
        api.buy(session, PurchaseOrder("starter", 1, false, "k5"))
        fails(R.string.err_active_plan) { api.buy(session, PurchaseOrder("starter", 1, false, "k6")) }
        // A one-time code worth 5 sang: the first redeem returns it, and the second fails as used.
        SangBackend.codes["ONCE"] = SangBackend.Code().apply { kind = "sang"; sang = 5 }
        assertEquals(5L, api.redeem(session, "ONCE").second.sang)
        fails(R.string.err_code_used) { api.redeem(session, "ONCE") }
        // A revoked session is asked to sign in again, whatever the payment path.
        SangBackend.tokens.clear()
        // With every token cleared the session is rejected, and the failure maps to
        // session_expired.
        fails(R.string.session_expired) { api.ledger(session) }
    }
}
