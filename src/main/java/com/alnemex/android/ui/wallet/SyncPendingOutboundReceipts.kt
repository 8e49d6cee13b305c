/*
 * Syncs pending outbound receipts for one peer through PendingOutboundReceiptSyncer, choosing the
 * retrying or the single-pass entry by the retry flag.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.chat.IndexerChatClient
import com.alnemex.android.chat.PendingOutboundReceiptSyncResult
import com.alnemex.android.chat.PendingOutboundReceiptSyncer
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.wallet.WalletRepository

internal suspend fun syncPendingOutboundReceipts(
    retry: Boolean,
    appContext: Context,
    indexerChatClient: IndexerChatClient,
    peerAddress: String,
    database: AlneMexDatabase,
    walletRepository: WalletRepository
): PendingOutboundReceiptSyncResult {
    return if (retry) {
        // The retry path takes only the app context, client and peer; database and
        // walletRepository go unused on this branch.
        PendingOutboundReceiptSyncer.syncWithRetry(
            context = appContext,
            client = indexerChatClient,
            peerAddress = peerAddress
        )
    } else {
        // The single pass gets the database and wallet repository directly, with no context.
        PendingOutboundReceiptSyncer.sync(
            database = database,
            walletRepository = walletRepository,
            client = indexerChatClient,
            peerAddress = peerAddress
        )
    }
}
