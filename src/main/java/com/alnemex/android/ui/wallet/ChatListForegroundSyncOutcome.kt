/*
 * Counts reported by one chat-list sync run, plus a nullable skip reason that defaults to null.
 */
package com.alnemex.android.ui.wallet

data class ChatListForegroundSyncOutcome(
    val peersChecked: Int,
    val receiptPeersChecked: Int,
    val fetched: Int,
    val inserted: Int,
    val observedAliases: Int,
    val emptyRuns: Int,
    val skippedReason: String? = null
)
