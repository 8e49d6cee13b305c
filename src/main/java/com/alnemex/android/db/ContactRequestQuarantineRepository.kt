/*
 * Holds messages per peer address in a side table, then either moves them into MessageRepository
 * or discards them. Each method trims and lowercases the peer address with Locale.US, and append
 * does the same to the txId, so lookups match however callers format them.
 */
package com.alnemex.android.db

import java.util.Locale

class ContactRequestQuarantineRepository(
    private val database: AlneMexDatabase,
) {
    suspend fun append(
        peerAddress: String,
        conversationId: String,
        senderAddress: String,
        txId: String,
        payload: String,
        payloadType: String,
        direction: String,
        createdAtMillis: Long,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        // For example, " 0xAB " becomes "0xab".
        val normalizedPeerAddress = peerAddress.trim().lowercase(Locale.US)
        val normalizedTxId = txId.trim().lowercase(Locale.US)
        // Blank input writes nothing and reports false.
        if (normalizedPeerAddress.isEmpty() || normalizedTxId.isEmpty()) return false
        val existing = database.contactRequestQuarantineMessageDao().getByTxId(normalizedTxId)
        // An existing row with this txId is left unchanged and false is returned.
        if (existing != null) return false
        database.contactRequestQuarantineMessageDao().upsert(
            ContactRequestQuarantineMessageEntity(
                peerAddress = normalizedPeerAddress,
                conversationId = conversationId,
                senderAddress = senderAddress,
                txId = normalizedTxId,
                payload = payload,
                payloadType = payloadType,
                direction = direction,
                createdAtMillis = createdAtMillis,
                quarantinedAtMillis = nowMillis,
            ),
        )
        return true
    }

    suspend fun releaseForPeer(
        peerAddress: String,
        messageRepository: MessageRepository,
    ): Int {
        val normalizedPeerAddress = peerAddress.trim().lowercase(Locale.US)
        if (normalizedPeerAddress.isEmpty()) return 0
        // Callers must pass a MessageRepository for the messages to be copied into.
        val queued = database.contactRequestQuarantineMessageDao().listForPeer(normalizedPeerAddress)
        var releasedCount = 0
        queued.forEach { message ->
            val inserted = messageRepository.addMessageIfMissing(
                conversationId = message.conversationId,
                senderAddress = message.senderAddress,
                txId = message.txId,
                payload = message.payload,
                payloadType = message.payloadType,
                direction = message.direction,
                createdAtMillis = message.createdAtMillis,
            )
            // The row is deleted whether or not the insert happened, so a message already in
            // MessageRepository still leaves quarantine and is not retried.
            database.contactRequestQuarantineMessageDao().deleteByTxId(message.txId)
            // The returned count covers only messages newly inserted, not every row removed.
            if (inserted) releasedCount += 1
        }
        return releasedCount
    }

    suspend fun clearForPeer(peerAddress: String): Int {
        val normalizedPeerAddress = peerAddress.trim().lowercase(Locale.US)
        if (normalizedPeerAddress.isEmpty()) return 0
        // Returns the DAO's count of deleted rows; nothing is copied to MessageRepository.
        return database.contactRequestQuarantineMessageDao().deleteForPeer(normalizedPeerAddress)
    }
}
