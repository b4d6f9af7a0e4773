package org.veldevel.android.account

import org.veldevel.android.ShopState

/** Keeps catalog, currencies and display currency; every other field returns to its default. */
internal fun ShopState.withoutPersonalData() =
    ShopState(catalog, currencies, displayCurrency)
