/*
 * Writes one received inbound envelope into the Fast message table as a Received row with no read
 * time, then reports it stored under the authority it was given.
 * FastMessageRepository.saveInboundReceived builds and invokes it inside the authority-guarded
 * mutate block, after touching conversation activity.
 */
package com.alnemex.android.fast

import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

internal class FastInboundReceivedSave(
    private val repository: FastMessageRepository,
    private val envelope: FastMessageEnvelope,
    private val conversationId: String,
    private val localPreviewText: String?,
    private val receivedAtMillis: Long,
    private val localSenderAddress: String?,
    private val localReceiverAddress: String?,
    private val expectedAuthority: DirectChatLocalAuthorityToken
) {
    suspend operator fun invoke(): FastLocalSaveResult {
        repository.database.fastMessageDao().upsert(
            envelope.toEntity(
                conversationId = conversationId,
                direction = FastMessageDirection.Inbound,
                status = FastMessageStatus.Received,
                localPreviewText = localPreviewText,
                receivedAtMillis = receivedAtMillis,
                readAtMillis = null,
                senderAddressOverride = localSenderAddress,
                receiverAddressOverride = localReceiverAddress
            )
        )
        return FastLocalSaveResult.Stored(expectedAuthority.toFastLocalFinalizationAuthority())
    }
}
