package com.alnemex.android.chat

/**
 * Sums every count field by field, so several results combine into one total.
 */
private operator fun PendingOutboundReceiptSyncResult.plus(other: PendingOutboundReceiptSyncResult): PendingOutboundReceiptSyncResult =
    PendingOutboundReceiptSyncResult(
        peersChecked = peersChecked + other.peersChecked,
        fetched = fetched + other.fetched,
        inserted = inserted + other.inserted,
        observedAliases = observedAliases + other.observedAliases
    )
