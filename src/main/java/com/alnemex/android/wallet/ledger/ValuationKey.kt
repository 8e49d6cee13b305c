package com.alnemex.android.wallet.ledger

/**
 * Keys are equal only when both walletRootId and valuationId match.
 */
private data class ValuationKey(val walletRootId: String, val valuationId: String)
