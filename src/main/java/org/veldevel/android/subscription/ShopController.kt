package org.veldevel.android.subscription

// ---------------------------------------------------------------------------
// The invoice merge.
// ---------------------------------------------------------------------------

/**
 * Replaces every invoice with the same id as [invoice], or puts [invoice] first
 * when none matches.
 */
internal fun List<Invoice>.upsert(invoice: Invoice): List<Invoice> =
    if ( any( { it.id == invoice.id } ) ) map( { if ( it.id == invoice.id ) invoice else it } ) else listOf( invoice ) + this
