/*
 * Sends a prepared fast message for one handoff, inside a per-peer operation that wraps a
 * per-handoff operation keyed by authority and message id. Inside, it rereads the stored handoff
 * and checks its owner provenance, then switches to the caller's context for the claimed send. A
 * changed handoff yields a locally queued result, and a provenance mismatch yields a rejection.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class SendPreparedTransportOperation(
    private val handoff: FastLocalFinalizationHandoff,
    private val coordinator: FastLocalFinalizationCoordinator,
    private val callerContext: CoroutineContext,
    private val envelope: FastMessageEnvelope,
    private val sendWake: suspend (FastPushWakeRequest, suspend () -> Unit) -> FastPushSendResult,
) {
    suspend operator fun invoke(scope: CoroutineScope): FastSendResult {
        val performHandoffOperation: suspend () -> FastSendResult = {
            FastLocalFinalizationRuntime.withHandoffOperation(
                handoff.authority,
                handoff.fastMessageId,
            ) {
                // A store read that throws is treated like a missing record, so it also takes the
                // queued branch below.
                val current = runCatching {
                    coordinator.handoffStore.get(handoff.authority, handoff.fastMessageId)
                }.getOrNull()
                // The stored handoff must still await transport and match this handoff's identity;
                // otherwise it is left untouched and reported as queued.
                if (current == null ||
                    current.state != FastLocalFinalizationHandoffState.AwaitingTransport ||
                    !current.sameIdentity(handoff)
                ) {
                    return@withHandoffOperation FastSendResult.LocallyQueued(
                        handoff.fastMessageId,
                        failureClass = "FinalizationHandoffChanged",
                    )
                }
                val provenance = coordinator.handoffStore.messageOwnerProvenance(current.fastMessageId)
                // A missing or mismatching owner provenance marks the handoff as a transport
                // failure before the rejection is returned.
                if (provenance == null || !provenance.matches(current)) {
                    coordinator.completeTransportFailure(current)
                    return@withHandoffOperation FastSendResult.Rejected(
                        current.fastMessageId,
                        false,
                        false,
                        0,
                        "owner_provenance_rejected",
                    )
                }
                // Set once the claimed send starts; a cancellation before that still fails the handoff.
                var claimedBodyEntered = false
                try {
                    withContext(callerContext) {
                        claimedBodyEntered = true
                        coordinator.sendPreparedTransportClaimed(current, envelope, sendWake)
                    }
                } catch (e: CancellationException) {
                    // Only a cancellation that arrives before the claimed send began records a
                    // failure here.
                    if (!claimedBodyEntered) {
                        coordinator.completeTransportFailure(current)
                    }
                    throw e
                }
            }
        }
        // The peer operation is entered first, and the handoff operation runs nested inside it.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(
            handoff.peerAuthorityAddress,
        ) {
            performHandoffOperation()
        }
    }
}
