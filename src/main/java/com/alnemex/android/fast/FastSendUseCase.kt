/*
 * Sends one encrypted fast message. It checks outbound permission and the envelope's shape and
 * size, captures the local finalization authority, and prepares a handoff intent through a
 * coordinator. It then saves the message as outbound pending, and finally either queues it behind
 * a blocking message or hands it to the transport. The captured authority must still match after
 * the save. On a mismatch or any save failure, the prepared intent is discarded before the error
 * propagates. onHandoffPrepared runs just before the save, and onLocallyPersisted runs only after
 * the save succeeds.
 */
package com.alnemex.android.fast

import com.alnemex.android.push.AlneMexPushPermissionGate

internal class FastSendUseCase(
    private val localStore: FastMessageLocalStore,
    private val transport: FastPushTransport,
    private val finalizationHandoffStore: FastLocalFinalizationHandoffStore
) {
    suspend fun sendEncrypted(
        conversationId: String,
        envelope: FastMessageEnvelope,
        localPreviewText: String? = null,
        updateConversationActivity: Boolean = true,
        semanticDedupeKey: String? = null,
        blockedByFastMessageId: String? = null,
        requiredConnectedPeerAddress: String? = null,
        capabilityAdvertisementInstanceId: String? = null,
        transientControl: Boolean = false,
        expectedAuthority: FastLocalFinalizationAuthority? = null,
        onHandoffPrepared: () -> Unit = {},
        onLocallyPersisted: () -> Unit = {}
    ): FastSendResult {
        AlneMexPushPermissionGate.requireOutboundAllowed()
        FastMessageEnvelopeGuards.requireFastOnly(envelope.toJson())
        FastCanonicalEnvelopeSizePolicy.requireWithinLimit(envelope)
        // The owner hint falls back to the envelope's sender when no expected authority is given,
        // and a null capture aborts before any intent is prepared.
        val capturedAuthority = localStore.captureFinalizationAuthority(
            ownerAddressHint = expectedAuthority?.ownerAddress ?: envelope.fromWallet,
            expectedAuthority = expectedAuthority
        ) ?: throw FastLocalAuthorityRejectedException("capture_outbound_authority")
        // A non-null capture is still rejected when it differs from the authority the caller
        // expected.
        if (expectedAuthority != null && capturedAuthority != expectedAuthority) {
            throw FastLocalAuthorityRejectedException("capture_expected_outbound_authority")
        }
        // The local store is cast to FastLocalFinalizationLocalStore, so a store that does not
        // implement it fails here with ClassCastException.
        val coordinator = FastLocalFinalizationCoordinator(
            handoffStore = finalizationHandoffStore,
            localStore = localStore as FastLocalFinalizationLocalStore,
            transport = transport
        )
        val preparedIntent = coordinator.prepare(
            fastMessageId = envelope.fastMessageId,
            authority = capturedAuthority,
            wireSenderAddress = envelope.fromWallet,
            wireRecipientAddress = envelope.toWallet,
            referenceAttachment = envelope.deliveryKind == FastMessageDeliveryKind.Reference,
            transientControl = transientControl,
            semanticDedupeKey = semanticDedupeKey,
            blockedByFastMessageId = blockedByFastMessageId,
            requiredConnectedPeerAddress = requiredConnectedPeerAddress,
            capabilityAdvertisementInstanceId = capabilityAdvertisementInstanceId
        )
        val authority = try {
            onHandoffPrepared()
            when (val saved = localStore.saveOutboundPending(
                conversationId = conversationId,
                envelope = envelope,
                localPreviewText = localPreviewText,
                updateConversationActivity = updateConversationActivity,
                expectedAuthority = capturedAuthority
            )) {
                is FastLocalSaveResult.Stored -> saved.authority
                FastLocalSaveResult.AuthorityRejected ->
                    throw FastLocalAuthorityRejectedException("save_outbound_pending")
            }
        } catch (error: Throwable) {
            // Any failure discards the intent, including an exception from onHandoffPrepared or
            // the authority rejection above, so no prepared intent outlives an unsaved message.
            coordinator.discardPreparedIntent(preparedIntent)
            throw error
        }
        // A save that succeeded under a different authority is treated as rejected, and the
        // already-prepared intent is dropped first.
        if (authority != capturedAuthority) {
            coordinator.discardPreparedIntent(preparedIntent)
            throw FastLocalAuthorityRejectedException("saved_outbound_authority_changed")
        }
        onLocallyPersisted()
        // A message blocked by another one is not sent now. A drain is scheduled instead, and the
        // caller gets LocallyQueued rather than a transport result.
        if (preparedIntent.blockedByFastMessageId != null) {
            coordinator.scheduleDrain(capturedAuthority)
            return FastSendResult.LocallyQueued(
                fastMessageId = envelope.fastMessageId,
                failureClass = "CapabilityBootstrapQueued"
            )
        }
        // This message is excluded from the drain because it is sent directly on the next line.
        coordinator.scheduleDrain(
            authority = capturedAuthority,
            excludedFastMessageId = envelope.fastMessageId
        )
        return coordinator.sendPreparedTransport(preparedIntent, envelope)
    }
}
