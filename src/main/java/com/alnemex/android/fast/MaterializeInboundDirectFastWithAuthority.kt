/*
 * Stores an inbound direct fast message under a local authority pin, or routes it to a
 * reactivation request when the peer's conversation is locally deleted or the peer is not trusted.
 * The pin is acquired first and the whole write happens inside its mutate block, with
 * AuthorityRejected passed as that block's fallback. After the block, visible peer activity is
 * recorded only for a stored message whose pin is still current.
 */
package com.alnemex.android.fast

import android.content.Context

import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.push.AlneMexPeerActivitySignal
import com.alnemex.android.push.AlneMexPeerActivityStore
import com.alnemex.android.push.AlneMexPushPeerTrust
import com.alnemex.android.wallet.DirectChatLocalAuthorityController
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

import java.util.Locale

internal suspend fun materializeInboundDirectFastWithAuthority(
    controller: DirectChatLocalAuthorityController,
    database: AlneMexDatabase,
    expectedAuthority: DirectChatLocalAuthorityToken,
    request: FastInboundDirectMaterializationRequest,
    context: Context,
): FastInboundDirectMaterializationResult {
    // A null pin means the expected authority was not granted, so nothing is read or written.
    val pin = controller.acquireOperationPin(database, expectedAuthority)
        ?: return FastInboundDirectMaterializationResult.AuthorityRejected
    return pin.use {
        pin.mutate(FastInboundDirectMaterializationResult.AuthorityRejected) {
            val conversationRepository = ConversationRepository(database)
            // The deletion check runs before the trust check, so a locally deleted conversation
            // takes the deleted-peer path even when the peer is trusted.
            if (conversationRepository.isLocallyDeleted(request.conversationId, request.peerAddress)) {
                FastPushWakeIngestor.materializeDeletedContactReactivation(
                    database,
                    request.wake,
                    request.conversationId,
                    request.peerAddress,
                    request.senderAddress,
                    request.deletedPeerPayload,
                    request.payloadType,
                    request.envelope.createdAtMillis,
                    request.receivedAtMillis,
                )
                return@mutate FastInboundDirectMaterializationResult.DeletedPeerRequest
            }
            // Same reactivation routine as the deleted case, but with the unknown-peer payload and
            // result.
            if (!AlneMexPushPeerTrust.isTrustedPeer(database, request.peerAddress)) {
                FastPushWakeIngestor.materializeDeletedContactReactivation(
                    database,
                    request.wake,
                    request.conversationId,
                    request.peerAddress,
                    request.senderAddress,
                    request.unknownPeerPayload,
                    request.payloadType,
                    request.envelope.createdAtMillis,
                    request.receivedAtMillis,
                )
                return@mutate FastInboundDirectMaterializationResult.UnknownPeerRequest
            }
            // The contact and conversation are upserted before the message is written; the
            // conversation's last-message time is the envelope's creation time, not the receive
            // time.
            ContactRepository(database).upsertContact(request.peerAddress)
            conversationRepository.upsertConversation(
                id = request.conversationId,
                peerAddress = request.peerAddress,
                lastMessageAtMillis = request.envelope.createdAtMillis,
            )
            // readAtMillis is null so the message starts unread; the sender is forced to the peer
            // address rather than taken from the envelope.
            val message = request.envelope.toEntity(
                conversationId = request.conversationId,
                direction = FastMessageDirection.Inbound,
                status = FastMessageStatus.Received,
                localPreviewText = request.localPreviewText,
                receivedAtMillis = request.receivedAtMillis,
                readAtMillis = null,
                senderAddressOverride = request.peerAddress,
                receiverAddressOverride = request.receiverAddress,
            )
            database.fastMessageDao().upsert(message)
            // An attachment reference is written only when metadata is present, keyed by the
            // untrimmed message id.
            request.attachmentMetadata?.let {
                FastAttachmentRepository(database).upsertPendingReference(
                    fastMessageId = request.envelope.fastMessageId,
                    conversationId = request.conversationId,
                    direction = FastMessageDirection.Inbound,
                    metadata = it,
                    nowMillis = request.receivedAtMillis,
                )
            }
            FastInboundDirectMaterializationResult.Stored(
                message = message,
                authority = FastObservedReadAuthority(
                    normalizedFastMessageId = request.envelope.fastMessageId.trim().lowercase(Locale.US),
                    localAuthority = pin.token,
                ),
            )
        }.also { result ->
            if (
                result is FastInboundDirectMaterializationResult.Stored &&
                request.recordsVisiblePeerActivity &&
                pin.isCurrent()
            ) {
                AlneMexPeerActivityStore(context.applicationContext).record(
                    localWalletAddress = request.localWalletAddress,
                    peerAddress = request.wake.fromWallet,
                    timestampMillis = request.envelope.createdAtMillis,
                    signal = AlneMexPeerActivitySignal.VisibleInboundFastMessage,
                )
            }
        }
    }
}
