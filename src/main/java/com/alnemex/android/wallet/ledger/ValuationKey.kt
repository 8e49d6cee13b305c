/*
 * Composite key of a wallet root id and a valuation id, compared and hashed by both values.
 */
package com.alnemex.android.wallet.ledger

internal data class ValuationKey(val walletRootId: String, val valuationId: String)
