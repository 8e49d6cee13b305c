/*
 * Advertises auxiliary capabilities to a direct-conversation peer as a capability-ack control
 * payload before a user message is sent. planDirectFastAuxiliaryCapabilityBinding validates and
 * normalises addresses into a binding. ensureAdvertised hashes that binding into a SHA-256 dedupe
 * key and checks for a persisted claim under that key. It sends only when no claim exists or the
 * earlier transport failed. runBestEffortDirectFastCapabilityBootstrap turns thrown errors into
 * Failed. sendAfterBestEffortDirectFastCapabilityBootstrap then lets the user payload go out
 * unless the outcome is Rejected or Failed.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.wallet.KaspaAddress
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * All storage, policy and transport are injected as functions, so the class only sequences them.
 * nowMillis and newProbeId are read once per attempt, and newProbeId only when a send actually
 * happens.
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
    // A single timestamp feeds resolveBinding, shouldAdvertise and the payload's sentAtMillis, so
    // all three see the same instant. A null binding or a false policy both end as Skipped before
    // any lookup or send.
    suspend fun ensureAdvertised(conversation: ConversationEntity): FastDirectAuxiliaryCapabilityBootstrapResult {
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

        // The key is built from the binding alone, not from the probe id or time, so repeated
        // calls for the same binding look up the same claim.
        val semanticDedupeKey = directFastAuxiliarySemanticDedupeKey(binding)
        // A claim already awaiting transport or already remote-durable is reported as-is, without
        // a second send. Only TransportFailed, or no claim at all, reaches the send below.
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

        // A fresh probe id is drawn per send. A resend after TransportFailed therefore carries a
        // new probe id but reuses the same dedupe key.
        val payloadJson = AlneMexChatPayload.buildCapabilityAckPayload(
            senderAddress = binding.senderAddress,
            recipientAddress = binding.peerAddress,
            probeTxId = newProbeId(),
            sentAtMillis = now,
            reason = "direct_fast_user_send_bootstrap",
            capabilities = binding.advertisedCapabilities,
            capabilityInstanceId = binding.capabilityInstanceId,
            capabilityExpiresAtMillis = binding.capabilityExpiresAtMillis,
        )
        // sendControl returning null means no send result was produced, and it maps to Failed.
        // Every other result keeps its fastMessageId.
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
            null -> FastDirectAuxiliaryCapabilityBootstrapResult(
                outcome = FastDirectAuxiliaryCapabilityBootstrapOutcome.Failed,
            )
        }
    }
}

/** Builds auxiliary capability metadata for an active contact, or null when any input is invalid. */
internal fun planDirectFastAuxiliaryCapabilityBinding(
    walletScope: String,
    peerAddress: String,
    activeContact: Boolean,
    avatarAdvertiseEnabled: Boolean,
    avatarInstallationInstanceId: String,
    observedAtMillis: Long,
    expectedWalletScope: String = walletScope,
): FastDirectAuxiliaryCapabilityBinding? {
    // A negative observation time or an inactive contact yields no binding at all.
    if (!activeContact || observedAtMillis < 0L) return null
    // The expected scope defaults to walletScope itself. Unless a caller passes a different value,
    // the equality check below only re-confirms that the address decodes.
    val expectedScope = expectedWalletScope.trim().lowercase(Locale.US).takeIf { KaspaAddress.decode(it) != null }
        ?: return null
    // walletScope must be a valid address equal to the expected local wallet scope.
    val scope = walletScope.trim().lowercase(Locale.US)
        .takeIf { KaspaAddress.decode(it) != null && it == expectedScope }
        ?: return null
    // Both sides are trimmed and lowercased with Locale.US before decoding. Addresses differing
    // only in case or surrounding spaces therefore compare equal.
    val peer = peerAddress.trim().lowercase(Locale.US).takeIf { KaspaAddress.decode(it) != null }
        ?: return null
    // Advertising to the wallet's own address is refused.
    if (scope == peer) return null
    // A blank installation id yields null even when avatar advertising is off.
    val installInstance = avatarInstallationInstanceId.trim().takeIf { it.isNotEmpty() }
        ?: return null
    // The expiry is 90 days in milliseconds after observation. For example, 1,000 becomes
    // 7,776,001,000. addExact throws on Long overflow, which runCatching turns into a null
    // binding.
    val expiresAt = if (avatarAdvertiseEnabled) {
        runCatching { Math.addExact(observedAtMillis, 90L * 24L * 60L * 60L * 1_000L) }.getOrNull()
            ?: return null
    } else null
    // For example, "direct-fast-auxiliary-bootstrap-v1:inst7:avatar". Toggling the avatar flag
    // therefore changes the advertisement id and the dedupe key.
    val advertisementId = listOf(
        directFastAuxiliaryBootstrapVersion,
        installInstance,
        if (avatarAdvertiseEnabled) "avatar" else "generic",
    ).joinToString(":")
    // Sender and wallet scope are the same normalised address. When avatars are off, the
    // capability list is empty and both the instance id and the expiry are null.
    return FastDirectAuxiliaryCapabilityBinding(
        walletScope = scope,
        senderAddress = scope,
        peerAddress = peer,
        advertisementInstanceId = advertisementId,
        advertisedCapabilities = if (avatarAdvertiseEnabled) listOf("profile_avatar_pull_v2") else emptyList(),
        capabilityInstanceId = installInstance.takeIf { avatarAdvertiseEnabled },
        capabilityExpiresAtMillis = expiresAt,
    )
}

/** Vetoes the user payload when the bootstrap outcome is Rejected or Failed. */
internal fun FastDirectAuxiliaryCapabilityBootstrapResult.requireUserPayloadMayProceed() {
    // Throwing here stops sendAfterBestEffortDirectFastCapabilityBootstrap before sendUserPayload
    // runs. Skipped, RemoteDurable and LocallyQueued return normally.
    if (
        outcome == FastDirectAuxiliaryCapabilityBootstrapOutcome.Rejected ||
        outcome == FastDirectAuxiliaryCapabilityBootstrapOutcome.Failed
    ) throw FastLocalAuthorityRejectedException("capability_bootstrap_terminal")
}

internal fun directFastAuxiliarySemanticDedupeKey(
    binding: FastDirectAuxiliaryCapabilityBinding,
): String {
    // Capabilities are sorted so list order does not change the key, and a null instance id hashes
    // as empty. The NUL separator keeps adjacent fields from running together.
    val material = listOf(
        directFastAuxiliaryBootstrapVersion,
        binding.walletScope,
        binding.peerAddress,
        binding.advertisementInstanceId,
        binding.advertisedCapabilities.sorted().joinToString(","),
        binding.capabilityInstanceId.orEmpty(),
    ).joinToString("\u0000").toByteArray(Charsets.UTF_8)
    // Each digest byte is printed as two lowercase hex digits, giving a 64-character key.
    return MessageDigest.getInstance("SHA-256").digest(material).joinToString("") { "%02x".format(it) }
}

/** Runs the bootstrap; any non-cancellation failure is reported and mapped to a Failed result. */
internal suspend fun runBestEffortDirectFastCapabilityBootstrap(
    bootstrap: suspend () -> FastDirectAuxiliaryCapabilityBootstrapResult,
    onBootstrapFailure: (Throwable) -> Unit = {},
): FastDirectAuxiliaryCapabilityBootstrapResult {
    // Cancellation is rethrown so coroutine cancellation still propagates. Any other Throwable
    // becomes a Failed result.
    return try {
        bootstrap()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        // A reporter that throws is swallowed, so the caller still receives Failed instead of the
        // reporter's error.
        runCatching { onBootstrapFailure(error) }
        FastDirectAuxiliaryCapabilityBootstrapResult(
            FastDirectAuxiliaryCapabilityBootstrapOutcome.Failed,
        )
    }
}

/** Sends the user payload only after the bootstrap did not end Rejected or Failed. */
internal suspend fun <T> sendAfterBestEffortDirectFastCapabilityBootstrap(
    bootstrap: suspend () -> FastDirectAuxiliaryCapabilityBootstrapResult,
    onBootstrapFailure: (Throwable) -> Unit = {},
    sendUserPayload: suspend () -> T,
): T {
    // The bootstrap runs to completion first, and the user payload is sent only if the check does
    // not throw.
    runBestEffortDirectFastCapabilityBootstrap(bootstrap, onBootstrapFailure).requireUserPayloadMayProceed()
    return sendUserPayload()
}

/**
 * For callers that decide no advertisement is needed; the user payload may still proceed.
 */
internal fun skippedBootstrapResult(): FastDirectAuxiliaryCapabilityBootstrapResult =
    FastDirectAuxiliaryCapabilityBootstrapResult(
        FastDirectAuxiliaryCapabilityBootstrapOutcome.Skipped,
    )

/**
 * The first field of every advertisement id and dedupe key, so changing it changes both.
 */
const val directFastAuxiliaryBootstrapVersion =
    "direct-fast-auxiliary-bootstrap-v1"
const val directFastUserSendBootstrapReason =
    "direct_fast_user_send_bootstrap"
