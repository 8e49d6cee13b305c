/*
 * Composite key for a plan, made of its wallet root id and plan id.
 */
package com.alnemex.android.wallet.ledger

internal data class PlanKey(
    val walletRootId: String,
    val planId: String,
)
