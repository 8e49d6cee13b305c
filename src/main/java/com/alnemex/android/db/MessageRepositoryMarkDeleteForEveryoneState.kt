/*
 * Records a delete-for-everyone state for a message by its transaction id, inserting a full row
 * when none exists and returning 1.
 */
package com.alnemex.android.db

suspend fun MessageRepository.markDeleteForEveryoneState(
    normalizedTxId: String,
    payload: String,
    payloadType: String,
    conversationId: String,
    senderAddress: String,
    direction: String,
    createdAtMillis: Long
): Int {
    val dao = database.messageDao()
    val existing = dao.getByTxId(normalizedTxId)
    if (existing == null) {
        dao.upsert(
            MessageEntity(
                conversationId = conversationId,
                senderAddress = senderAddress,
                payload = payload,
                payloadType = payloadType,
                direction = direction,
                txId = normalizedTxId,
                createdAtMillis = createdAtMillis
            )
        )
        return 1
    }
    // For an existing row only the payload and payload type change, and the DAO's update count is
    // returned.
    return dao.updatePayloadByTxId(normalizedTxId, payload, payloadType)
}
