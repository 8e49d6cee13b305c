package com.alnemex.android.fast

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexChatPayload

/**
 * Reuses a persisted claim for the same dedupe key instead of sending again, unless that claim's
 * transport failed.
 */
internal class FastDirectAuxiliaryCapabilityBootstrapper(
    private val resolveBinding: suspend (ConversationEntity, Long) -> FastDirectAuxiliaryCapabilityBinding?,
    private val shouldAdvertise: (FastDirectAuxiliaryCapabilityBinding, Long) -> Boolean,
    private val sendControl: suspend (
        conversation: ConversationEntity,
        payloadJson: String,
        binding: FastDirectAuxiliaryCapabilityBinding,
        semanticDedupeKey: String,
    ) -> FastSendResult?,
    private val findPersistedClaim: suspend (binding: FastDirectAuxiliaryCapabilityBinding, semanticDedupeKey: String) -> FastLocalFinalizationHandoff? = { _, _ -> null },
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val newProbeId: () -> String,
) {
    suspend fun ensureAdvertised(conversation: ConversationEntity): FastDirectAuxiliaryCapabilityBootstrapResult {
        // One timestamp feeds binding resolution, the advertise check and the payload, so all
        // three agree.
        val now = nowMillis()
        val binding = resolveBinding(conversation, now)
            ?: return FastDirectAuxiliaryCapabilityBootstrapResult(
                outcome = FastDirectAuxiliaryCapabilityBootstrapOutcome.Skipped,
            )
        if (!shouldAdvertise(binding, now)) {
            return FastDirectAuxiliaryCapabilityBootstrapResult(
                outcome = FastDirectAuxiliaryCapabilityBootstrapOutcome.Skipped,
            )
        }

        // The key comes from the binding, not the probe id, so retries find the same persisted
        // claim.
        val semanticDedupeKey = directFastAuxiliarySemanticDedupeKey(binding)
        findPersistedClaim(binding, semanticDedupeKey)?.let { handoff ->
            when (handoff.state) {
                FastLocalFinalizationHandoffState.AwaitingTransport -> {
                    return FastDirectAuxiliaryCapabilityBootstrapResult(
                        outcome = FastDirectAuxiliaryCapabilityBootstrapOutcome.LocallyQueued,
                        fastMessageId = handoff.fastMessageId,
                    )
                }
                FastLocalFinalizationHandoffState.RemoteDurable -> {
                    return FastDirectAuxiliaryCapabilityBootstrapResult(
                        outcome = FastDirectAuxiliaryCapabilityBootstrapOutcome.RemoteDurable,
                        fastMessageId = handoff.fastMessageId,
                    )
                }
                FastLocalFinalizationHandoffState.TransportFailed -> {
                    // A prior send attempt failed. Proceed to resend below.
                }
            }
        }

        // The probe id is new on every attempt; repeat detection relies on semanticDedupeKey.
        val payloadJson = AlneMexChatPayload.buildCapabilityAckPayload(
            senderAddress = binding.senderAddress,
            recipientAddress = binding.peerAddress,
            messageId = newProbeId(),
            timestampMillis = now,
            reason = "direct_fast_user_send_bootstrap",
            capabilities = binding.advertisedCapabilities,
            capabilityInstanceId = binding.capabilityInstanceId,
            capabilityExpiresAtMillis = binding.capabilityExpiresAtMillis,
        )
        return when (val result = sendControl(conversation, payloadJson, binding, semanticDedupeKey)) {
            is FastSendResult.RemoteDurable -> FastDirectAuxiliaryCapabilityBootstrapResult(
                outcome = if (result.targetCount <= 0) {
                    FastDirectAuxiliaryCapabilityBootstrapOutcome.LocallyQueued
                } else {
                    FastDirectAuxiliaryCapabilityBootstrapOutcome.RemoteDurable
                },
                fastMessageId = result.fastMessageId,
            )
            is FastSendResult.LocallyQueued -> FastDirectAuxiliaryCapabilityBootstrapResult(
                outcome = FastDirectAuxiliaryCapabilityBootstrapOutcome.LocallyQueued,
                fastMessageId = result.fastMessageId,
            )
            is FastSendResult.Rejected -> FastDirectAuxiliaryCapabilityBootstrapResult(
                outcome = FastDirectAuxiliaryCapabilityBootstrapOutcome.Rejected,
                fastMessageId = result.fastMessageId,
            )
            // A null send result carries no message id, so nothing is blocked by it.
            null -> FastDirectAuxiliaryCapabilityBootstrapResult(
                outcome = FastDirectAuxiliaryCapabilityBootstrapOutcome.Failed,
            )
        }
    }
}
