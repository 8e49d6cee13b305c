/*
 * Stores and reads delivery receipts for outbound messages through the database DAOs.
 * upsertReceipt trims and lowercases ids, then drops a receipt if its state is unknown, ranks
 * below the stored state, or does not match an outbound message in the given conversation with the
 * same peer. It writes only when the row would change. The observe and maintenance methods pass
 * straight through to DAO queries.
 */
package com.alnemex.android.db

import com.alnemex.android.protocol.AlneMexReceiptState
import kotlinx.coroutines.flow.Flow

class MessageReceiptRepository(private val database: AlneMexDatabase) {
    fun observeReceipts(conversationId: String): Flow<List<MessageReceiptEntity>> =
        database.messageReceiptDao().observeForConversation(conversationId)

    fun observeRecentReceipts(limit: Int = 500): Flow<List<MessageReceiptEntity>> =
        database.messageReceiptDao().observeRecent(limit)

    suspend fun upsertReceipt(
        conversationId: String,
        peerAddress: String,
        targetTxId: String,
        state: String,
        sourceTxId: String,
        updatedAtMillis: Long = System.currentTimeMillis(),
        receivedAtLocalMillis: Long = System.currentTimeMillis()
    ): MessageReceiptEntity? {
        val normalizedTargetTxId = targetTxId.trim().lowercase()
        // An unrecognised state makes canonical return null, which ends the upsert with null.
        val canonicalState = AlneMexReceiptState.canonical(state) ?: return null
        val normalizedSourceTxId = sourceTxId.trim().lowercase()
        if (normalizedTargetTxId.isEmpty() || canonicalState.isEmpty() || normalizedSourceTxId.isEmpty()) return null
        val dao = database.messageReceiptDao()
        val existing = dao.get(normalizedTargetTxId)
        // With no stored receipt the priority is -1, so any known state may be written first.
        val existingPriority = existing?.state?.let { receiptStatePriority(it) } ?: -1
        val nextPriority = receiptStatePriority(canonicalState)
        // Equal priority passes, letting a same-state receipt refresh its source and update time.
        if (nextPriority < existingPriority) return null
        // The first local receive time is kept while the state does not advance, and a
        // higher-priority state takes the new time.
        val stableReceivedAtLocalMillis = if (
            existing != null &&
            nextPriority <= existingPriority &&
            existing.receivedAtLocalMillis > 0L
        ) {
            existing.receivedAtLocalMillis
        } else {
            receivedAtLocalMillis
        }
        val targetMessage = database.messageDao().getByTxId(normalizedTargetTxId) ?: return null
        // Direction is compared case-insensitively, so receipts for inbound messages are dropped.
        if (!targetMessage.direction.equals("outbound", ignoreCase = true)) return null
        val intendedConversationId = conversationId.trim()
        if (intendedConversationId.isEmpty() ||
            targetMessage.conversationId != intendedConversationId
        ) {
            return null
        }
        val conversation = database.conversationDao().get(targetMessage.conversationId) ?: return null
        // The stored peer must match the argument apart from case and surrounding spaces.
        if (!conversation.peerAddress.trim().equals(peerAddress.trim(), ignoreCase = true)) return null
        val entity = MessageReceiptEntity(
            targetTxId = normalizedTargetTxId,
            conversationId = targetMessage.conversationId,
            peerAddress = peerAddress.trim(),
            state = canonicalState,
            sourceTxId = normalizedSourceTxId,
            updatedAtMillis = updatedAtMillis,
            receivedAtLocalMillis = stableReceivedAtLocalMillis
        )
        // When the policy finds the row unchanged, nothing is written and the stored entity is
        // returned.
        if (LocalDataUpsertNoOpPolicy.receiptUnchanged(existing, entity)) return existing
        dao.upsert(entity)
        return entity
    }

    suspend fun repairConversationIdsFromTargetMessages(): Int =
        database.messageReceiptDao().repairConversationIdsFromTargetMessages()

    suspend fun deleteReceiptsWithoutOutboundTarget(): Int =
        database.messageReceiptDao().deleteReceiptsWithoutOutboundTarget()

    private fun receiptStatePriority(state: String): Int =
        AlneMexReceiptState.priority(state)

}
