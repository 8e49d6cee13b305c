/*
 * Marks a stored invite consumed at time now, using the DAO update that matches its current state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.PendingContactInviteDao
import com.alnemex.android.db.PendingContactInviteEntity

internal suspend fun claimStoredInvite(
    stored: PendingContactInviteEntity,
    dao: PendingContactInviteDao,
    now: Long
) {
    // Any other state is left untouched.
    when (stored.state) {
        "pending" -> dao.markTerminalIfPending(stored.id, "consumed", now)
        "processing" -> dao.markProcessingTerminal(stored.id, "consumed", now)
    }
}
