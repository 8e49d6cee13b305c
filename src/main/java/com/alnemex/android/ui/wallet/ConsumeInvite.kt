/*
 * Marks a pending invite consumed, then reloads the inbox, with both steps under the shared store
 * mutex.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.AlneMexDatabaseProvider
import kotlinx.coroutines.sync.withLock

suspend fun consumeInvite(context: Context, requestId: Long) {
    ContactInviteDeepLinkInbox.storeMutex.withLock {
        AlneMexDatabaseProvider.get(context).pendingContactInviteDao()
            .markTerminalIfPending(requestId, "consumed", System.currentTimeMillis())
        // The reload runs inside the lock, after the update.
        ContactInviteDeepLinkInbox.refreshFromStoreLocked(context)
    }
}
