/*
 * Routes the signed-in account section between account pages, drawing one screen at a time from
 * the shared AppState and sending user actions to AppModel. The current page, the selected invoice
 * id and the page that opened redeem are held in saveable local state. Page changes trigger side
 * effects: entering plans or wallet reloads the shop, and entering redeem clears the last
 * redemption. An open invoice in the shop state jumps straight to the invoice page. The system
 * back button moves each page to its parent, and any shop notice is shown as a dialog over the
 * current page.
 */
package org.veldevel.android

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay

@Composable
internal fun AccountFlow(
    state: AppState,
    model: AppModel,
    onSignOut: () -> Unit,
) {
    // checkNotNull throws IllegalStateException when account is null, so this flow must only be
    // shown while signed in.
    val account = checkNotNull(state.account)
    var page by rememberSaveable { mutableStateOf(AccountPage.HOME) }
    var selectedInvoice by rememberSaveable { mutableStateOf<String?>(null) }
    // Set by openRedeem before switching, so back and continue on the redeem page return to home
    // or wallet, whichever opened it.
    var redeemReturn by rememberSaveable { mutableStateOf(AccountPage.HOME) }
    val openRedeem = { from: AccountPage ->
        redeemReturn = from
        page = AccountPage.REDEEM
    }
    // Disabled on HOME so back falls through to outer handlers. Invoice goes back to wallet,
    // redeem to its recorded page, and every other page to home.
    BackHandler(enabled = page != AccountPage.HOME) {
        page = when (page) {
            AccountPage.INVOICE -> AccountPage.WALLET
            AccountPage.REDEEM -> redeemReturn
            else -> AccountPage.HOME
        }
    }
    // Keyed on page, so the effect runs once per page change rather than on every recomposition.
    LaunchedEffect(page) {
        // Opening the plan or wallet page reloads the shop; opening the redeem page
        // clears the last redemption.
        if (page == AccountPage.PLANS || page == AccountPage.WALLET) model.loadShop()
        if (page == AccountPage.REDEEM) model.clearRedeemed()
    }
    // A pending invoice in the shop state switches straight to it.
    LaunchedEffect(state.shop.openInvoice) {
        // The id is kept in selectedInvoice before consumeOpenInvoice is called, so the invoice
        // page can still find it.
        state.shop.openInvoice?.let {
            selectedInvoice = it
            page = AccountPage.INVOICE
            model.consumeOpenInvoice()
        }
    }
    when (page) {
        AccountPage.HOME -> AccountScreen(
            session = account,
            busy = state.accountBusy,
            onRefresh = model::refreshAccount,
            onSignOut = onSignOut,
            onSubscription = { page = AccountPage.PLANS },
            onWallet = { page = AccountPage.WALLET },
            onRedeem = { openRedeem(AccountPage.HOME) },
        )
        AccountPage.PLANS -> SubscriptionScreen(
            session = account,
            shop = state.shop,
            busy = state.accountBusy,
            onBack = { page = AccountPage.HOME },
            onTopUp = { page = AccountPage.WALLET },
            onQuote = model::quote,
            onBuy = model::buy,
            onDisplayCurrency = model::setDisplayCurrency,
            onRefresh = model::loadShop,
        )
        AccountPage.WALLET -> WalletScreen(
            session = account,
            shop = state.shop,
            busy = state.accountBusy,
            onBack = { page = AccountPage.HOME },
            onCreate = model::createInvoice,
            onOpenInvoice = { id ->
                selectedInvoice = id
                page = AccountPage.INVOICE
            },
            onRefresh = model::loadShop,
            onRedeem = { openRedeem(AccountPage.WALLET) },
        )
        AccountPage.INVOICE -> {
            // Null when the id is not in the loaded list; InvoiceScreen then receives null and
            // cancel does nothing.
            val invoice = state.shop.invoices.find { it.id == selectedInvoice }
            // Poll the open invoice every eight seconds until it is no longer open.
            LaunchedEffect(invoice?.id, invoice?.open) {
                while (invoice != null && invoice.open) {
                    model.refreshInvoice(invoice.id)
                    delay(8_000)
                }
            }
            InvoiceScreen(
                invoice = invoice,
                busy = state.accountBusy,
                onBack = { page = AccountPage.WALLET },
                onCancel = { invoice?.let { model.cancelInvoice(it.id) } },
            )
        }
        // The redeem page returns to whichever page opened it.
        AccountPage.REDEEM -> RedeemScreen(
            redeemed = state.shop.redeemed,
            busy = state.accountBusy,
            onBack = { page = redeemReturn },
            onRedeem = model::redeem,
            onContinue = { page = redeemReturn },
        )
    }
    // Drawn after the page so the dialog overlays any page; both dismissal and the button call
    // clearNotice.
    state.shop.notice?.let { notice ->
        AlertDialog(
            onDismissRequest = model::clearNotice,
            confirmButton = { TextButton(onClick = model::clearNotice, content = AccountFlowSingletons.dismissLabel) },
            text = { Text(stringResource(notice)) },
        )
    }
}
