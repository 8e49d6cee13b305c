/*
 * Pairs a detail kind with the display text for one template row.
 */
package com.alnemex.android.wallet

data class ProtectedFundsDetail(
    val kind: ProtectedFundsDetailKind,
    val valueSource: String,
)
