/*
 * Pairs a peer address with how many milliseconds to wait first.
 */
package com.alnemex.android.ui.wallet

data class KasiaDormantCatchupPlan(
    val peerAddress: String,
    val waitMillis: Long,
)
