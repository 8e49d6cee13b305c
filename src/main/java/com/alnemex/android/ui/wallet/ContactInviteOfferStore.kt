/*
 * Records a raw contact-link offer as a pending ingress row stamped with the current time and the
 * inbox's active wallet address, then starts a processing pass over pending contact ingress.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.PendingInviteIngressEntity

import kotlinx.coroutines.sync.withLock

internal suspend fun storeContactInviteOffer(
    context: Context,
    operationId: String,
    raw: String
) {
    ContactInviteDeepLinkInbox.storeMutex.withLock {
        AlneMexDatabaseProvider.get(context).pendingInviteIngressDao().insert(
            PendingInviteIngressEntity(
                0L,
                operationId,
                "contact_link",
                raw,
                System.currentTimeMillis(),
                "pending",
                null,
                ContactInviteDeepLinkInbox.activeWalletAddress,
                null,
                null,
                null,
                null
            )
        )
    }
    // Called after withLock returns, so the inserted row is already written when processing
    // starts.
    ContactInviteDeepLinkInbox.processPendingContactIngress()
}
