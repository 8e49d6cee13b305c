/*
 * Receipt progress of one outbound message, as PendingReceiptSyncPolicy.stateFor returns it.
 */
package com.alnemex.android.chat

enum class PendingReceiptSyncState {
    NoTx,
    Open,
    Complete,
    Expired
}
