/*
 * Counts from one pending receipt sync pass, or from several passes added together.
 */
package com.alnemex.android.chat

data class PendingOutboundReceiptSyncResult(
    val peersChecked: Int,
    val fetched: Int,
    val inserted: Int,
    val observedAliases: Int
)
