/*
 * Identifies an acquisition lot by its wallet root id and lot id.
 */
package com.alnemex.android.wallet.ledger

internal data class LotKey(val walletRootId: String, val lotId: String)
