/*
 * Promotes an invite chain link to accepted when its recorded transaction id is a canonical hash
 * and its outbox message is already submitted, then reads back the receipt.
 */
package com.alnemex.android.db

import java.util.Locale

internal suspend fun OutboxRepository.reconcileAcceptedContactInviteChainReceiptTransaction(
    inviteId: String,
): ContactInviteChainAcceptedReceipt? {
    val key = inviteId.trim()
    if (key.isEmpty()) return null

    val dao = database.contactInviteChainDispatchDao()
    val link = dao.get(key) ?: return null
    // An already accepted link skips every check and goes straight to the receipt read; any failed
    // check returns null without writing anything.
    if (link.state != "accepted") {
        val submittedTx = link.submittedTxId
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isCanonicalChainTransactionId() }
            ?: return null
        val outbox = database.outboxMessageDao().getById(link.outboxId) ?: return null
        if (outbox.status != "submitted") return null
        // maxOf stops acceptedAtMillis from moving backwards if the clock is behind the stored
        // value.
        dao.markAccepted(
            inviteId = link.inviteId,
            outboxId = link.outboxId,
            submittedTxId = submittedTx,
            acceptedAtMillis = maxOf(link.updatedAtMillis, System.currentTimeMillis()),
        )
    }
    return acceptedContactInviteChainReceiptLocked(key)
}

/**
 * Accepts exactly 64 lowercase hex digits, so uppercase input fails, which is why the caller
 * lowercases first.
 */
internal fun String.isCanonicalChainTransactionId(): Boolean = length == 64 && all {
    it in '0'..'9' || it in 'a'..'f'
}
