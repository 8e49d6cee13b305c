package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2Event
import com.alnemex.android.protocol.AlneMexGroupsV2EventCodec
import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoContext
import com.alnemex.android.protocol.AlneMexGroupsV2MessageBody
import com.alnemex.android.protocol.newMessageEventId
import com.alnemex.android.protocol.newMessageId
import java.io.IOException

class GroupsFastFeedMessageSendUseCase(
    private val client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    private val cryptoProvider: AlneMexGroupsV2BodyCryptoProvider,
    private val enabled: Boolean = GroupsFastFeedFeatureFlags.enabled,
    private val outbox: GroupsFastFeedOutboxStore? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    suspend fun sendMessage(
        groupId: String,
        text: String,
        epochId: String,
        membershipVersion: Int,
        senderWallet: String,
        senderDeviceId: String,
        publicKeyHint: String,
        clientLastKnownSeq: Long?,
        signer: (String) -> String
    ): GroupsFastFeedMessageSendResult {
        require(enabled) { "Groups Fast Feed is disabled." }
        val eventId = AlneMexGroupsV2Event.newMessageEventId()
        val messageId = AlneMexGroupsV2Event.newMessageId()
        // One timestamp serves as both the event's sentAtMs and the outbox's enqueue time.
        val sentAtMs = nowMillis()
        // The same eventId goes into the crypto context and the event, tying the ciphertext to
        // this event.
        val ciphertext = cryptoProvider.encryptMessageBody(
            AlneMexGroupsV2MessageBody(
                groupId = groupId,
                messageId = messageId,
                text = text,
                null
            ),
            AlneMexGroupsV2BodyCryptoContext(
                groupId = groupId,
                eventId = eventId,
                epochId = epochId,
                membershipVersion = membershipVersion,
                messageType = "message"
            )
        )
        val event = AlneMexGroupsV2EventCodec.buildMessageEvent(
            groupId = groupId,
            eventId = eventId,
            epochId = epochId,
            membershipVersion = membershipVersion,
            senderWallet = senderWallet,
            senderDeviceId = senderDeviceId,
            sentAtMs = sentAtMs,
            ciphertext = ciphertext,
            publicKeyHint = publicKeyHint,
            signer = signer
        )
        // The event is queued before the network call, so an append that fails or is interrupted
        // still leaves it in the outbox, keyed by groupId and eventId.
        outbox?.enqueue(
            groupId = groupId,
            eventId = eventId,
            clientLastKnownSeq = clientLastKnownSeq,
            eventJson = event.json,
            nowMs = sentAtMs
        )
        try {
            val append = client.append(groupId, clientLastKnownSeq, event.json)
            outbox?.markAppended(groupId, eventId)
            return GroupsFastFeedMessageSendResult(event, append)
        } catch (error: IOException) {
            // Without an outbox there is nothing to retry from, so every IOException is rethrown,
            // as are non-retryable ones after the entry is marked failed.
            if (outbox == null || !isRetryableGroupsFastFeedNetworkFailure(error)) {
                outbox?.markFailedByEvent(groupId, eventId, error)
                throw error
            }
            // Retryable network failures stay queued in the outbox and report a pending append.
            outbox.scheduleRetryByEvent(groupId, eventId, 0, error)
            return GroupsFastFeedMessageSendResult(
                event = event,
                append = pendingAppendResult(groupId, eventId, clientLastKnownSeq)
            )
        } catch (error: Throwable) {
            outbox?.markFailedByEvent(groupId, eventId, error)
            throw error
        }
    }

    // Placeholder for a queued append: storedSeq 0 and inserted false mark it as not yet stored,
    // and headSeq falls back to the caller's last known seq, or 0 if none.
    private fun pendingAppendResult(
        groupId: String,
        eventId: String,
        clientLastKnownSeq: Long?
    ): GroupsFastFeedAppendResult =
        GroupsFastFeedAppendResult(
            groupId = groupId,
            eventId = eventId,
            storedSeq = 0L,
            headSeq = clientLastKnownSeq ?: 0L,
            membershipVersion = 0,
            inserted = false
        )
}
