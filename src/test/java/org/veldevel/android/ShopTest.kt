package org.veldevel.android

import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.veldevel.android.subscription.PurchaseOrder
import stub.backend.SangBackend

/** Plans, quote, display currency, invoices, wallet and redeem, signed in and unpaid. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @Before
    fun reset() {
        SangBackend.reset()
        // An endless animation (the indeterminate progress bars) keeps Robolectric's looper busy
        // for ever; with animations off, Compose stops it after one frame.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    private val UiDriver.model get() = ViewModelProvider(activity)[AppModel::class.java]
    private fun UiDriver.sang(amount: Long) = string(R.string.sang_amount, "$amount")

    /** Scrolls the lazy lists item by item from the top until [found] holds (their row count is unknown). */
    private fun UiDriver.reveal(what: String, found: () -> Boolean) = waitUntil(what) {
        found() || nodes().mapNotNull { it.config.getOrNull(SemanticsActions.ScrollToIndex)?.action }.any { scroll ->
            generateSequence(0) { it + 1 }.takeWhile { runCatching { scroll(it) }.getOrDefault(false) }.any { idle(); found() }
        }
    }

    private fun UiDriver.reveal(text: String, exact: Boolean = false) = reveal("'$text'") { has(text, exact) }

    /** Reveals the text [id] and clicks it. */
    private fun UiDriver.open(id: Int) {
        reveal(string(id))
        click(string(id))
    }

    private fun UiDriver.back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Signs a new user up and opens the Account tab. */
    private fun signedIn(): UiDriver = UiDriver.launch().apply {
        model.signUp("shopper", "correct-horse-9", "")
        click(string(R.string.account), exact = true)
        waitForText("shopper", exact = true)
    }

    private fun UiDriver.openPlans() {
        open(R.string.manage_subscription)
        reveal("Starter", exact = true)
    }

    /** Clicks the node tagged [tag], scrolling the lists until it is composed. */
    private fun UiDriver.clickTag(tag: String) {
        fun node() = nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        reveal(tag) { node() != null }
        checkNotNull(checkNotNull(node()).config[SemanticsActions.OnClick].action).invoke()
        idle()
    }

    /** Lets [seconds] pass; the screens' effects wait in real time (the invoice poll, eight seconds). */
    private fun UiDriver.pass(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
    }

    /** Opens the wallet and creates a 100-sang BTC invoice; returns the stand-in's record of it. */
    private fun UiDriver.createInvoice(): SangBackend.Invoice {
        open(R.string.wallet_title)
        waitForText(paymentMethodLabel("Bitcoin", "BTC"), exact = true)
        type(null, "100")
        reveal(string(R.string.create_payment), exact = true)
        click(string(R.string.create_payment), exact = true)
        waitForText(string(R.string.invoice_title))
        return SangBackend.invoices.values.single()
    }

    // Buy opens the purchase dialog, which offers to add sang; a confirmed purchase is
    // refused while unpaid, and succeeds once test code has added sang.
    @Test
    fun buyIsRefusedWithInsufficientSangUntilSangIsAdded() {
        val ui = signedIn()
        ui.openPlans()
        ui.clickTag("buy-starter")
        ui.waitForText(ui.string(R.string.purchase_title))
        assertTrue(ui.has(ui.string(R.string.purchase_short, ui.sang(20))))
        assertFalse(ui.has(ui.string(R.string.confirm_pay, ui.sang(20))))
        ui.model.buy(PurchaseOrder("starter", 1, false, "order-1"))
        ui.waitForText(ui.string(R.string.err_insufficient_sang))
        ui.click(ui.string(R.string.dismiss), exact = true)
        ui.click(ui.string(R.string.add_sang), exact = true)
        ui.waitForText(ui.string(R.string.wallet_balance))

        SangBackend.users.getValue("shopper").sang = 100
        ui.model.refreshAccount()
        ui.back()
        ui.openPlans()
        ui.clickTag("buy-starter")
        ui.waitForText(ui.string(R.string.confirm_pay, ui.sang(20)))
        ui.click(ui.string(R.string.confirm_pay, ui.sang(20)))
        ui.waitForText(ui.string(R.string.purchase_success))
        assertEquals("starter", SangBackend.users.getValue("shopper").planId)
        ui.click(ui.string(R.string.dismiss), exact = true)
        ui.back()
        ui.reveal(ui.string(R.string.subscription_active), exact = true)
        ui.reveal(ui.string(R.string.sang_balance, "80"), exact = true)
    }

    // Changing the custom plan's steppers shows the stand-in's quote for the new choice.
    @Test
    fun customStepperShowsTheStandInsQuote() {
        val ui = signedIn()
        ui.openPlans()
        ui.reveal(ui.string(R.string.quote_monthly))
        ui.click(ui.string(R.string.quota_per_month) + " +")
        ui.click(ui.string(R.string.devices_label) + " +")
        // The quote for the old choice is not shown while the new one is asked for.
        ui.waitForText(ui.string(R.string.price_calculating))
        val quote = JSONObject(SangBackend.handle("GET", "/api/v1/plans/custom/quote?quota_gb=40&seats=6&months=1", "", "").body)
        ui.waitForText(ui.string(R.string.quote_extra_devices, 1))
        assertTrue(ui.has(ui.string(R.string.gb_value, "40"), exact = true))
        listOf("storageSang", "seatSang", "totalSang").forEach { assertTrue(ui.has(ui.sang(quote.getLong(it)), exact = true)) }
    }

    // Prices show in a chosen display currency, also after a restart.
    @Test
    fun displayCurrencyShowsPricesAndIsKept() {
        val ui = signedIn()
        ui.openPlans()
        val usd = ui.string(R.string.price_equiv, "1.00 USD")
        assertFalse(ui.has(usd))
        ui.reveal("USD", exact = true)
        ui.click("USD", exact = true)
        ui.reveal(usd)
        ui.restart()
        ui.click(ui.string(R.string.account), exact = true)
        ui.openPlans()
        ui.reveal(usd)
    }

    // A 100-sang BTC invoice opens with its amount, address and QR code, pending.
    @Test
    fun topUpCreatesInvoiceWithAmountAddressAndQr() {
        val ui = signedIn()
        ui.open(R.string.wallet_title)
        listOf("Bitcoin" to "BTC", "Ether" to "ETH", "Monero" to "XMR", "Dogecoin" to "DOGE")
            .forEach { (name, chain) -> ui.waitForText(paymentMethodLabel(name, chain), exact = true) }
        ui.back()
        val invoice = ui.createInvoice()
        assertEquals("0.00008334", invoice.amount)
        assertTrue(ui.has(ui.string(R.string.status_pending), exact = true))
        ui.reveal("0.00008334 BTC", exact = true)
        ui.reveal(invoice.address, exact = true)
        ui.reveal(ui.string(R.string.qr_description), exact = true)
    }

    // Polling keeps a pending invoice pending and shows a change the stand-in reports.
    @Test
    fun pollingKeepsInvoicePendingAndPicksUpChanges() {
        val ui = signedIn()
        val invoice = ui.createInvoice()
        ui.pass(9)
        assertTrue(ui.has(ui.string(R.string.status_pending), exact = true))
        invoice.status = "expired"
        ui.waitUntil("the poll", 30_000) { ui.has(ui.string(R.string.expired_hint)) }
        assertTrue(ui.has(ui.string(R.string.status_expired), exact = true))
    }

    // Cancel ends the invoice.
    @Test
    fun cancelEndsInvoice() {
        val ui = signedIn()
        val invoice = ui.createInvoice()
        ui.open(R.string.cancel_payment)
        ui.waitForText(ui.string(R.string.status_rejected), exact = true)
        assertEquals("rejected", invoice.status)
        assertFalse(ui.has(ui.string(R.string.cancel_payment), exact = true))
        assertFalse(ui.has(ui.string(R.string.qr_description), exact = true))
    }

    // The wallet's history lists the invoice; the ledger has nothing yet.
    @Test
    fun walletHistoryListsInvoiceAndLedgerIsEmpty() {
        val ui = signedIn()
        ui.createInvoice()
        ui.open(R.string.cancel_payment)
        ui.waitForText(ui.string(R.string.status_rejected), exact = true)
        ui.back()
        ui.reveal(ui.string(R.string.payment_history))
        ui.reveal("0.00008334 BTC", exact = true)
        ui.reveal(ui.string(R.string.credit_history))
        // With an invoice in the history, the only "nothing yet" left is the ledger's.
        ui.reveal(ui.string(R.string.nothing_yet))
    }

    // An unknown code is invalid; a code added by test code grants its plan.
    @Test
    fun redeemRefusesUnknownCodeAndGrantsAddedOne() {
        val ui = signedIn()
        ui.reveal(ui.string(R.string.redeem_title), exact = true)
        ui.click(ui.string(R.string.redeem_title), exact = true)
        ui.waitForText(ui.string(R.string.redeem_code_label))
        ui.type(null, "NOPE-0000-0000-0000")
        ui.click(ui.string(R.string.redeem_action), exact = true)
        ui.waitForText(ui.string(R.string.err_code_invalid))
        ui.click(ui.string(R.string.dismiss), exact = true)

        SangBackend.codes["GIFT-AAAA-BBBB-CCCC"] = SangBackend.Code().apply { kind = "plan"; planId = "starter"; months = 1 }
        ui.type(null, "GIFT-AAAA-BBBB-CCCC")
        ui.click(ui.string(R.string.redeem_action), exact = true)
        ui.waitForText(ui.string(R.string.redeem_success))
        assertTrue(ui.has("Starter"))
        ui.click(ui.string(R.string.dismiss), exact = true)
        ui.reveal(ui.string(R.string.subscription_active), exact = true)
    }
}
