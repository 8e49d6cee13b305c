/*
 * Moves a fast push message through a stored handoff. prepare records it as AwaitingTransport. The
 * send path pushes it to the broker and moves it to RemoteDurable or TransportFailed. The apply
 * steps then finalize the local store and delete the handoff and its owner provenance. A handoff
 * may be blocked by another message id; a recorded dependency outcome, or else the blocker's
 * stored state, decides whether the dependent waits, proceeds or fails with it. Drain methods
 * re-read stored handoffs in batches and retry unfinished work under a per-peer operation. Most
 * store failures in the finalization steps become Deferred results through finalizationOr, while
 * cancellation is rethrown.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The injected functions default to FastLocalFinalizationRuntime members, so the clock, the
 * push-permission check, the retry scheduler and the capability recorder can be replaced. The only
 * state the class holds itself is the set of freshly prepared owner ids.
 */
internal class FastLocalFinalizationCoordinator(
    internal val handoffStore: FastLocalFinalizationHandoffStore,
    internal val localStore: FastLocalFinalizationLocalStore,
    internal val transport: FastPushTransport,
    internal val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val refreshPushWorkAllowed: () -> Boolean =
        FastLocalFinalizationRuntime::refreshPushWorkAllowed,
    private val scheduleStableRetry: (
        FastLocalFinalizationAuthority,
        String,
        suspend () -> Boolean
    ) -> Unit = FastLocalFinalizationRuntime::scheduleStableRetry,
    internal val recordRemoteDurableCapabilityAdvertisement:
        (FastLocalFinalizationHandoff, Int, Long) -> Unit =
        FastLocalFinalizationRuntime::recordRemoteDurableCapabilityAdvertisement
) {
    // Thread-safe set of message ids for which prepare found no owner provenance before storing
    // the handoff. Entries are added only in prepare, and no method of this class removes them.
    internal val freshlyPreparedOwnerIds = ConcurrentHashMap.newKeySet<String>()

    suspend fun prepare(
        fastMessageId: String,
        authority: FastLocalFinalizationAuthority,
        wireSenderAddress: String,
        wireRecipientAddress: String,
        referenceAttachment: Boolean,
        transientControl: Boolean = false,
        semanticDedupeKey: String? = null,
        blockedByFastMessageId: String? = null,
        requiredConnectedPeerAddress: String? = null,
        capabilityAdvertisementInstanceId: String? = null
    ): FastLocalFinalizationHandoff {
        // Ids and wallet addresses are normalized before storage, so later lookups, identity
        // checks and drain exclusions all compare the same form.
        val normalizedMessageId = fastMessageId.normalizedFinalizationValue()
        val normalizedWireSender = wireSenderAddress.normalizedFinalizationValue()
        val normalizedWireRecipient = wireRecipientAddress.normalizedFinalizationValue()
        // createdAtMillis is forced to at least 1, so a clock returning 0 or a negative value
        // still gives a positive timestamp for drain ordering. Blank optional values become null.
        // A blocker equal to the message itself is dropped, so a prepared handoff never waits on
        // its own id.
        val handoff = FastLocalFinalizationHandoff(
            fastMessageId = normalizedMessageId,
            authority = authority,
            wireSenderAddress = normalizedWireSender,
            wireRecipientAddress = normalizedWireRecipient,
            referenceAttachment = referenceAttachment,
            transientControl = transientControl,
            state = FastLocalFinalizationHandoffState.AwaitingTransport,
            createdAtMillis = nowMillis().coerceAtLeast(1L),
            semanticDedupeKey = semanticDedupeKey?.trim()?.takeIf { it.isNotEmpty() },
            blockedByFastMessageId = blockedByFastMessageId
                ?.normalizedFinalizationValue()
                ?.takeIf { it.isNotEmpty() && it != normalizedMessageId },
            requiredConnectedPeerAddress = requiredConnectedPeerAddress
                ?.normalizedFinalizationValue()
                ?.takeIf { it.isNotEmpty() },
            capabilityAdvertisementInstanceId = capabilityAdvertisementInstanceId
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        )
        // Provenance is read before handoffStore.prepare runs, because reading it afterwards could
        // not tell whether this call created it.
        val createsOwner =
            handoffStore.messageOwnerProvenance(handoff.fastMessageId) == null
        // A false result from the store throws IllegalStateException, so the caller never receives
        // a handoff the store refused.
        check(handoffStore.prepare(handoff)) {
            "Fast finalization handoff identity conflict"
        }
        if (createsOwner) {
            // No owner provenance existed before this prepare, so this coordinator created it.
            freshlyPreparedOwnerIds.add(handoff.fastMessageId)
        }
        return handoff
    }

    // Runs the store's rebind under the runtime handoff operation for this authority and message
    // id, which is the same operation sendPreparedTransport runs under. A null result comes
    // straight from the store.
    suspend fun rebindAwaitingDependency(
        expected: FastLocalFinalizationHandoff,
        blockedByFastMessageId: String?,
        requiredConnectedPeerAddress: String?
    ): FastLocalFinalizationHandoff? = FastLocalFinalizationRuntime.withHandoffOperation(
        authority = expected.authority,
        fastMessageId = expected.fastMessageId
    ) {
        handoffStore.rebindAwaitingDependency(
            expected = expected,
            blockedByFastMessageId = blockedByFastMessageId,
            requiredConnectedPeerAddress = requiredConnectedPeerAddress
        )
    }

    // Runs entirely non-cancellable, so cancelling the caller cannot stop it between failing the
    // handoff and discarding its prepared intent. Returns true when nothing is left to discard and
    // false when the stored handoff or provenance belongs to another identity. Otherwise it
    // returns the result of discardOwnedPreparedIntent.
    suspend fun discardPreparedIntent(handoff: FastLocalFinalizationHandoff): Boolean =
        withContext(NonCancellable) {
            val drainOwnerAuthority = FastLocalFinalizationRuntime.currentDrainOwnerAuthority()
            // Only the current drain owner may discard; a mismatch throws IllegalStateException
            // before any store is touched.
            check(drainOwnerAuthority == handoff.authority) {
                "Fast finalization drain owner authority mismatch"
            }
            // Every step below runs inside the peer operation for the handoff's peer authority
            // address, the same operation drainSelected wraps around each handoff.
            DirectChatPeerAuthorityRuntime.withPeerOperation(
                handoff.peerAuthorityAddress
            ) {
                finalizationOr(false) {
                    localStore.isTransportAuthorized(handoff)
                }
                // Cancelling pending conversation operations is best effort; a failure here does
                // not stop the discard.
                runCatching {
                    localStore.cancelConversationOperations(
                        handoff.authority,
                        handoff.fastMessageId
                    )
                }
                // If the stored handoff still exists, it is failed through
                // completeTransportFailure only when both its identity and its owner provenance
                // match. A different identity, or a missing or non-matching provenance, ends the
                // discard with false. A failed read skips this block.
                runCatching {
                    handoffStore.get(
                        authority = handoff.authority,
                        fastMessageId = handoff.fastMessageId
                    )
                }.getOrNull()?.let { owned ->
                    if (!owned.sameIdentity(handoff)) return@withPeerOperation false
                    val currentOwner =
                        handoffStore.messageOwnerProvenance(owned.fastMessageId) ?: return@withPeerOperation false
                    if (!currentOwner.matches(owned)) return@withPeerOperation false
                    finalizationOr(false) {
                        completeTransportFailure(owned)
                    }
                }
                // This second read is not wrapped, so a thrown error propagates. A handoff that is
                // already gone, for example one removed by the failure path above, yields true
                // without calling discardOwnedPreparedIntent.
                handoffStore.get(
                    authority = handoff.authority,
                    fastMessageId = handoff.fastMessageId
                ) ?: return@withPeerOperation true
                val owner = handoffStore.messageOwnerProvenance(handoff.fastMessageId) ?: return@withPeerOperation true
                // Short form of an early return: the discard continues only when the provenance
                // matches this handoff, and otherwise it ends with false.
                owner.matches(handoff) || return@withPeerOperation false
                localStore.discardOwnedPreparedIntent(
                    owner = owner,
                    drainOwnerAuthority = drainOwnerAuthority
                )
            }
        }

    // Accepted and deduped broker results both count as remote durability. Any other result fails
    // the handoff and the dependents it blocks before Rejected is returned.
    suspend fun completeTransport(
        handoff: FastLocalFinalizationHandoff,
        result: FastPushSendResult
    ): FastSendResult {
        if (result.accepted || result.deduped) {
            return completeRemoteDurable(handoff, result)
        }
        completeTransportFailure(handoff)
        return FastSendResult.Rejected.fromTransport(result)
    }

    // Entry point for a prepared send. The handoff operation is claimed inside NonCancellable,
    // then the send switches back to the caller's context, so the caller's cancellation still
    // reaches the broker call while the claiming wrapper itself is not interrupted. The default
    // sendWake passes the before-payload callback to the transport as onTransportStarted.
    suspend fun sendPreparedTransport(
        handoff: FastLocalFinalizationHandoff,
        envelope: FastMessageEnvelope,
        sendWake: suspend (
            FastPushWakeRequest,
            suspend () -> Unit
        ) -> FastPushSendResult = { request, beforeOpaquePayload ->
            transport.sendWake(
                request = request,
                onTransportStarted = beforeOpaquePayload
            )
        }
    ): FastSendResult {
        val callerContext = coroutineContext
        return withContext(NonCancellable) {
            FastLocalFinalizationRuntime.withHandoffOperation(
                authority = handoff.authority,
                fastMessageId = handoff.fastMessageId
            ) {
                withContext(callerContext) {
                    sendPreparedTransportClaimed(handoff, envelope, sendWake)
                }
            }
        }
    }

    // Expects the handoff operation to be held already, as sendPreparedTransport arranges. Returns
    // LocallyQueued when push work is disallowed or a retry is scheduled, and Rejected for revoked
    // authority, a terminal payload or a broker rejection; otherwise it returns RemoteDurable.
    // Errors before the broker call restore AwaitingTransport and are rethrown, and errors after
    // it become LocallyQueued with a stable retry.
    internal suspend fun sendPreparedTransportClaimed(
        handoff: FastLocalFinalizationHandoff,
        envelope: FastMessageEnvelope,
        sendWake: suspend (
            FastPushWakeRequest,
            suspend () -> Unit
        ) -> FastPushSendResult
    ): FastSendResult {
        // Set only from inside the sendWake callback. It decides whether a failure is rolled back,
        // because nothing reached the broker, or retried, because something may have.
        var brokerCallStarted = false
        return try {
            // Checked before any validation or pin work, so disabled push work leaves the handoff
            // untouched and still queued.
            if (!refreshPushWorkAllowed()) {
                return FastSendResult.LocallyQueued(
                    fastMessageId = handoff.fastMessageId,
                    failureClass = "PushPermissionDisabled"
                )
            }
            // The envelope's id and wallets must match the handoff, with wallets compared
            // case-insensitively. A mismatch throws IllegalStateException, which the generic catch
            // rolls back and rethrows because no broker call has started.
            check(envelope.fastMessageId == handoff.fastMessageId) {
                "Fast finalization envelope identity changed"
            }
            check(envelope.fromWallet.equals(handoff.wireSenderAddress, ignoreCase = true)) {
                "Fast finalization wire authority changed"
            }
            check(envelope.toWallet.equals(handoff.wireRecipientAddress, ignoreCase = true)) {
                "Fast finalization wire authority changed"
            }
            // The broker call runs only while a current finalization operation pin is held.
            val pin = localStore.acquireFinalizationOperationPin(handoff.authority)
                ?: throw FastLocalAuthorityRejectedException(
                    "finalization_transport_pin"
                )
            // use closes the pin on every exit, including the early returns and throws below. The
            // pin and push permission are checked again here because either can change between the
            // first check and acquiring the pin.
            pin.use {
                if (!pin.isCurrent()) {
                    throw FastLocalAuthorityRejectedException(
                        "finalization_transport_pin_current"
                    )
                }
                if (!refreshPushWorkAllowed()) {
                    return@use FastSendResult.LocallyQueued(
                        fastMessageId = handoff.fastMessageId,
                        failureClass = "PushPermissionDisabled"
                    )
                }
                // Revoked peer authority fails the handoff locally without calling the broker, and
                // the result reports delivery mode peer_authority_revoked.
                if (!localStore.isTransportAuthorized(handoff)) {
                    completeTransportFailure(handoff)
                    return@use FastSendResult.Rejected(
                        fastMessageId = handoff.fastMessageId,
                        accepted = false,
                        deduped = false,
                        targetCount = 0,
                        deliveryMode = "peer_authority_revoked"
                    )
                }
                // Only terminal payload failures become a Rejected result here. Any other
                // throwable goes to the outer catches, where brokerCallStarted chooses between
                // rollback and retry.
                val transportResult = try {
                    sendWake(envelope.toWakeRequest()) {
                        brokerCallStarted = true
                    }
                } catch (throwable: Throwable) {
                    if (!throwable.isTerminalFastPushPayloadFailure()) throw throwable
                    return@use completeTerminalPayloadFailure(handoff)
                }
                // A response for another message id is not accepted as this send's result: the
                // handoff stays AwaitingTransport and a stable retry is scheduled.
                if (transportResult.fastMessageId != handoff.fastMessageId) {
                    completeTransportException(
                        handoff,
                        IllegalStateException("Fast broker response identity mismatch")
                    )
                    scheduleAwaitingStableRetry(handoff)
                    return@use FastSendResult.LocallyQueued(
                        fastMessageId = handoff.fastMessageId,
                        failureClass = "BrokerResponseIdentityMismatch"
                    )
                }
                // When the handoff carries a capability advertisement instance id, an accepted or
                // deduped result with no targets does not count as delivered. For example,
                // accepted=true with targetCount=0 returns LocallyQueued with
                // CapabilityBootstrapNoTarget and schedules a retry.
                if (
                    handoff.capabilityAdvertisementInstanceId != null &&
                    (transportResult.accepted || transportResult.deduped) &&
                    transportResult.targetCount <= 0
                ) {
                    scheduleAwaitingStableRetry(handoff)
                    return@use FastSendResult.LocallyQueued(
                        fastMessageId = handoff.fastMessageId,
                        failureClass = "CapabilityBootstrapNoTarget"
                    )
                }
                // The value of completeTransport becomes the result of use, and so of the try.
                completeTransport(
                    handoff = handoff,
                    result = transportResult
                )
            }
        } catch (throwable: kotlinx.coroutines.CancellationException) {
            // Cleanup runs in NonCancellable because the coroutine is already cancelled, and the
            // suspending store calls could otherwise be cancelled themselves. Rollback happens
            // only if the broker call had not started; after that, the handoff is left as it is.
            withContext(NonCancellable) {
                if (!brokerCallStarted) {
                    runCatching {
                        handoffStore.transition(handoff, FastLocalFinalizationHandoffState.AwaitingTransport)
                    }
                    runCatching { localStore.cancelConversationOperations(handoff.authority, handoff.fastMessageId) }
                }
            }
            throw throwable
        } catch (throwable: Throwable) {
            // completeTransportException only checks that the handoff is AwaitingTransport and
            // writes nothing.
            completeTransportException(handoff, throwable)
            // Once the broker may have received the message, the failure is treated as transient:
            // a stable retry is scheduled and the exception class name is reported. When
            // simpleName is blank, as for anonymous classes, "Throwable" is reported instead.
            if (brokerCallStarted) {
                scheduleAwaitingStableRetry(handoff)
                FastSendResult.LocallyQueued(
                    fastMessageId = handoff.fastMessageId,
                    failureClass = throwable.javaClass.simpleName.ifBlank { "Throwable" }
                )
            } else {
                // Before any broker contact, the handoff is put back to AwaitingTransport, pending
                // conversation work is cancelled, and the error is rethrown to the caller.
                withContext(NonCancellable) {
                    runCatching {
                        handoffStore.transition(handoff, FastLocalFinalizationHandoffState.AwaitingTransport)
                    }
                    runCatching { localStore.cancelConversationOperations(handoff.authority, handoff.fastMessageId) }
                }
                throw throwable
            }
        }
    }

    // Fails the handoff tree locally and reports payload_too_large with zero targets.
    private suspend fun completeTerminalPayloadFailure(
        awaiting: FastLocalFinalizationHandoff
    ): FastSendResult.Rejected {
        completeTransportFailure(awaiting)
        return FastSendResult.Rejected(
            fastMessageId = awaiting.fastMessageId,
            accepted = false,
            deduped = false,
            targetCount = 0,
            deliveryMode = "payload_too_large"
        )
    }

    // Throws IllegalStateException if the given handoff is not AwaitingTransport. Otherwise it
    // returns without any store write, whether or not the error is a cancellation.
    suspend fun completeTransportException(
        handoff: FastLocalFinalizationHandoff,
        error: Throwable
    ) {
        check(handoff.state == FastLocalFinalizationHandoffState.AwaitingTransport)
        if (error is kotlinx.coroutines.CancellationException) return
        // The handoff is left AwaitingTransport so a later retry can send it again.
    }

    // Drains up to maximumHandoffs in the store's listing order, without sorting, and skips the
    // excluded id. When push work is disallowed, all zeros are returned before the bounds check,
    // so an out-of-range count throws IllegalArgumentException only while push work is allowed.
    suspend fun drain(
        authority: FastLocalFinalizationAuthority,
        maximumHandoffs: Int = maximumBackgroundDrainHandoffs,
        excludedFastMessageId: String? = null
    ): FastLocalFinalizationDrainResult {
        if (!refreshPushWorkAllowed()) {
            return FastLocalFinalizationDrainResult(0, 0, 0)
        }
        require(maximumHandoffs in 1..maximumDrainHandoffHardLimit)
        val excluded = excludedFastMessageId
            ?.normalizedFinalizationValue()
            ?.takeIf { it.isNotEmpty() }
        val handoffs = handoffStore
            .listForAuthority(authority)
            .asSequence()
            .filterNot { handoff -> handoff.fastMessageId == excluded }
            .take(maximumHandoffs)
            .toList()
        return drainSelected(authority, handoffs)
    }

    // Drains a single handoff by its normalized id. A blank id throws IllegalArgumentException,
    // and an id not listed for the authority returns all zeros.
    suspend fun drainOne(
        authority: FastLocalFinalizationAuthority,
        fastMessageId: String
    ): FastLocalFinalizationDrainResult {
        if (!refreshPushWorkAllowed()) {
            return FastLocalFinalizationDrainResult(0, 0, 0)
        }
        val messageId = fastMessageId.normalizedFinalizationValue()
        require(messageId.isNotEmpty())
        val handoff = handoffStore
            .listForAuthority(authority)
            .firstOrNull { it.fastMessageId == messageId }
            ?: return FastLocalFinalizationDrainResult(0, 0, 0)
        return drainSelected(authority, listOf(handoff))
    }

    // Returns all zeros when push work is disallowed. Otherwise it drains up to a capped number of
    // handoffs, with finished outcomes first.
    suspend fun drainAvailableBatches(
        authority: FastLocalFinalizationAuthority,
        excludedFastMessageId: String? = null
    ): FastLocalFinalizationDrainResult {
        if (!refreshPushWorkAllowed()) {
            return FastLocalFinalizationDrainResult(0, 0, 0)
        }
        val excluded = excludedFastMessageId
            ?.normalizedFinalizationValue()
            ?.takeIf { it.isNotEmpty() }
        // Handoffs are sorted RemoteDurable, then TransportFailed, then AwaitingTransport, each
        // group by creation time and then id. At most 64 × 8 = 512 are taken and drained in
        // batches of 8; for example, 20 handoffs run as batches of 8, 8 and 4, and the three
        // counters are summed.
        val handoffs = handoffStore
            .listForAuthority(authority)
            .asSequence()
            .filterNot { handoff -> handoff.fastMessageId == excluded }
            .sortedWith(
                compareBy(
                    { handoff ->
                        when (handoff.state) {
                            FastLocalFinalizationHandoffState.RemoteDurable -> 0
                            FastLocalFinalizationHandoffState.TransportFailed -> 1
                            FastLocalFinalizationHandoffState.AwaitingTransport -> 2
                        }
                    },
                    FastLocalFinalizationHandoff::createdAtMillis,
                    FastLocalFinalizationHandoff::fastMessageId
                )
            )
            .take(maximumPagedDrainPasses * maximumBackgroundDrainHandoffs)
            .toList()
        var applied = 0
        var deferred = 0
        var resent = 0
        handoffs.chunked(maximumBackgroundDrainHandoffs).forEach { batch ->
            val result = drainSelected(authority, batch)
            applied += result.applied
            deferred += result.deferred
            resent += result.resentAwaitingTransport
        }
        return FastLocalFinalizationDrainResult(applied, deferred, resent)
    }

    // Passes drainAvailableBatches to the runtime scheduler, which decides when it runs.
    fun scheduleDrain(
        authority: FastLocalFinalizationAuthority,
        excludedFastMessageId: String? = null
    ) = FastLocalFinalizationRuntime.scheduleDrain(authority) {
        drainAvailableBatches(authority, excludedFastMessageId)
    }

    // Skipped when push work is disallowed. The retry lambda reports completion when drainOne
    // applied the handoff or the handoff is no longer listed. On completion it also drains the
    // authority's remaining queue, so work blocked behind this message gets another pass.
    internal fun scheduleAwaitingStableRetry(handoff: FastLocalFinalizationHandoff) {
        if (!refreshPushWorkAllowed()) return
        scheduleStableRetry(handoff.authority, handoff.fastMessageId) {
            val result = drainOne(handoff.authority, handoff.fastMessageId)
            (result.applied > 0 || handoffStore.listForAuthority(handoff.authority)
                .none { it.fastMessageId == handoff.fastMessageId }).also { complete ->
                if (complete) drainAvailableBatches(handoff.authority)
            }
        }
    }

    // Drains each handoff under its own peer operation and sums the counters. If push work becomes
    // disallowed midway, the rest count as deferred: with 8 handoffs and the check failing at
    // index 3, deferred grows by 5.
    private suspend fun drainSelected(
        authority: FastLocalFinalizationAuthority,
        handoffs: List<FastLocalFinalizationHandoff>
    ): FastLocalFinalizationDrainResult {
        var applied = 0
        var deferred = 0
        var resent = 0
        for ((index, handoff) in handoffs.withIndex()) {
            if (!refreshPushWorkAllowed()) {
                deferred += handoffs.size - index
                break
            }
            val peerResult =
                DirectChatPeerAuthorityRuntime.withPeerOperation(
                    handoff.peerAuthorityAddress
                ) {
                    drainSelectedHandoff(authority, handoff)
                }
            applied += peerResult.applied
            deferred += peerResult.deferred
            resent += peerResult.resentAwaitingTransport
        }
        return FastLocalFinalizationDrainResult(
            applied = applied,
            deferred = deferred,
            resentAwaitingTransport = resent
        )
    }

    // Re-reads the handoff rather than trusting the selected copy. In the result, applied means
    // the handoff is settled, including already gone; deferred means it stays for a later drain;
    // resentAwaitingTransport counts send attempts.
    internal suspend fun drainSelectedHandoff(
        authority: FastLocalFinalizationAuthority,
        selectedHandoff: FastLocalFinalizationHandoff
    ): FastLocalFinalizationDrainResult {
        val handoff = try {
            handoffStore.get(
                authority = authority,
                fastMessageId = selectedHandoff.fastMessageId
            )
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            // An unreadable handoff is deferred so the rest of the batch still drains.
            return FastLocalFinalizationDrainResult(
                applied = 0,
                deferred = 1,
                resentAwaitingTransport = 0
            )
        }
        // A handoff that is no longer stored was finished elsewhere, so it counts as applied.
        if (handoff == null) {
            return FastLocalFinalizationDrainResult(
                applied = 1,
                deferred = 0,
                resentAwaitingTransport = 0
            )
        }
        // A replaced handoff, or one now under a different peer address, is deferred, because this
        // call holds only the selected handoff's peer operation.
        if (!handoff.sameIdentity(selectedHandoff) ||
            handoff.peerAuthorityAddress != selectedHandoff.peerAuthorityAddress
        ) {
            return FastLocalFinalizationDrainResult(
                applied = 0,
                deferred = 1,
                resentAwaitingTransport = 0
            )
        }
        // The blocker decides first: Waiting defers, Failed fails this dependent too, and only
        // Satisfied lets the handoff's own state drive the work.
        return when (dependencyDisposition(handoff)) {
            FastLocalFinalizationDependencyDisposition.Waiting -> {
                FastLocalFinalizationDrainResult(0, 1, 0)
            }

            FastLocalFinalizationDependencyDisposition.Failed -> {
                if (finalizeFailedDependent(handoff) == FastLocalFinalization.Applied) {
                    FastLocalFinalizationDrainResult(1, 0, 0)
                } else {
                    FastLocalFinalizationDrainResult(0, 1, 0)
                }
            }

            FastLocalFinalizationDependencyDisposition.Satisfied -> {
                when (handoff.state) {
                    FastLocalFinalizationHandoffState.RemoteDurable -> {
                        if (applyRemoteDurable(handoff) == FastLocalFinalization.Applied) {
                            FastLocalFinalizationDrainResult(1, 0, 0)
                        } else {
                            FastLocalFinalizationDrainResult(0, 1, 0)
                        }
                    }

                    FastLocalFinalizationHandoffState.TransportFailed -> {
                        if (finalizeTransportFailureTree(handoff) == FastLocalFinalization.Applied) {
                            FastLocalFinalizationDrainResult(1, 0, 0)
                        } else {
                            FastLocalFinalizationDrainResult(0, 1, 0)
                        }
                    }

                    FastLocalFinalizationHandoffState.AwaitingTransport -> {
                        val envelope = try {
                            localStore.loadAwaitingTransportEnvelope(handoff)
                        } catch (throwable: CancellationException) {
                            throw throwable
                        } catch (throwable: Throwable) {
                            null
                        }
                        // A missing, unreadable or mismatched envelope is not sent. Instead the
                        // handoff is moved to TransportFailed, its failure tree is finalized and
                        // its owner provenance is removed; any step that does not complete leaves
                        // it deferred.
                        if (envelope == null || envelope.fastMessageId != handoff.fastMessageId) {
                            val failed = try {
                                handoffStore.transition(
                                    handoff,
                                    FastLocalFinalizationHandoffState.TransportFailed
                                )
                            } catch (throwable: CancellationException) {
                                throw throwable
                            } catch (throwable: Throwable) {
                                null
                            }
                            if (failed == null ||
                                finalizeTransportFailureTree(failed) != FastLocalFinalization.Applied
                            ) {
                                return FastLocalFinalizationDrainResult(0, 1, 0)
                            }
                            // Provenance is removed here even for non-transient handoffs, whereas
                            // applyTransportFailure keeps it for them.
                            return if (removeOwnerProvenanceIfMatches(failed)) {
                                FastLocalFinalizationDrainResult(1, 0, 0)
                            } else {
                                FastLocalFinalizationDrainResult(0, 1, 0)
                            }
                        }
                        val send = try {
                            sendPreparedTransport(handoff, envelope)
                        } catch (throwable: CancellationException) {
                            throw throwable
                        } catch (throwable: Throwable) {
                            // A thrown send counts as one send attempt and one deferral.
                            return FastLocalFinalizationDrainResult(0, 1, 1)
                        }
                        when (send) {
                            is FastSendResult.RemoteDurable -> if (
                                send.localFinalization == FastLocalFinalization.Applied
                            ) {
                                FastLocalFinalizationDrainResult(
                                    applied = 1,
                                    deferred = 0,
                                    resentAwaitingTransport = 1
                                )
                            } else {
                                FastLocalFinalizationDrainResult(0, 1, 1)
                            }

                            is FastSendResult.Rejected -> {
                                // After a Rejected send, the result depends on whether the handoff
                                // is gone. A read failure falls back to the handoff itself and so
                                // counts as deferred, as does a handoff still present with the
                                // same identity.
                                val current = try {
                                    handoffStore.get(authority, handoff.fastMessageId)
                                } catch (throwable: CancellationException) {
                                    throw throwable
                                } catch (throwable: Throwable) {
                                    handoff
                                }
                                if (current != null && current.sameIdentity(handoff)) {
                                    FastLocalFinalizationDrainResult(0, 1, 1)
                                } else {
                                    FastLocalFinalizationDrainResult(1, 0, 1)
                                }
                            }

                            is FastSendResult.LocallyQueued -> FastLocalFinalizationDrainResult(0, 1, 1)
                        }
                    }
                }
            }
        }
    }

    // Runs non-cancellable, so once the broker has accepted, the capability record, the
    // RemoteDurable transition and local application are not interrupted by cancellation. A null
    // transition result throws IllegalArgumentException from requireNotNull.
    private suspend fun completeRemoteDurable(
        handoff: FastLocalFinalizationHandoff,
        result: FastPushSendResult
    ): FastSendResult.RemoteDurable = withContext(NonCancellable) {
        recordRemoteDurableCapabilityAdvertisement(
            handoff,
            result.targetCount,
            nowMillis()
        )
        val remoteDurable = handoffStore.transition(
            handoff,
            FastLocalFinalizationHandoffState.RemoteDurable
        )
        // The outcome of applyRemoteDurable is carried in the result as localFinalization, which
        // drainSelectedHandoff checks for Applied.
        FastSendResult.RemoteDurable.fromTransport(
            result,
            applyRemoteDurable(requireNotNull(remoteDurable))
        )
    }

    // Best effort: a transition that throws or returns null ends the call quietly. The failure
    // tree's result is discarded, so any deferred part waits for a later drain.
    internal suspend fun completeTransportFailure(
        handoff: FastLocalFinalizationHandoff
    ) {
        withContext(NonCancellable) {
            val failed = runCatching {
                handoffStore.transition(
                    handoff,
                    FastLocalFinalizationHandoffState.TransportFailed
                )
            }.getOrNull() ?: return@withContext
            finalizeTransportFailureTree(failed)
        }
    }

    // Records the blocker's failure first. Then each listed AwaitingTransport handoff directly
    // blocked by it is moved to TransportFailed; if any transition throws or returns null, the
    // return inside map exits with Deferred, possibly after earlier dependents have already moved.
    // Dependents are finalized before the blocker, their results are ignored, and the blocker's
    // result is returned. Deeper levels fail later, because applyTransportFailure records each
    // dependent's own outcome when something waits on it.
    private suspend fun finalizeTransportFailureTree(
        failedBlocker: FastLocalFinalizationHandoff
    ): FastLocalFinalization {
        if (!ensureDependencyOutcome(
                failedBlocker,
                FastLocalFinalizationDependencyOutcome.TransportFailed
            )
        ) {
            return FastLocalFinalization.Deferred
        }
        val failedDependents =
            handoffStore.listForAuthority(failedBlocker.authority)
                .filter { dependent ->
                    dependent.state == FastLocalFinalizationHandoffState.AwaitingTransport &&
                            dependent.blockedByFastMessageId == failedBlocker.fastMessageId
                }.map { dependent ->
                    finalizationOr(null) {
                        val failedDependent = when (dependent.state) {
                            FastLocalFinalizationHandoffState.AwaitingTransport ->
                                handoffStore.transition(
                                    dependent,
                                    FastLocalFinalizationHandoffState.TransportFailed
                                ) ?: return@finalizationOr null

                            FastLocalFinalizationHandoffState.TransportFailed ->
                                dependent

                            FastLocalFinalizationHandoffState.RemoteDurable ->
                                return@finalizationOr null
                        }
                        failedDependent
                    } ?: return FastLocalFinalization.Deferred
                }
        failedDependents.forEach { dependent -> applyTransportFailure(dependent) }
        return applyTransportFailure(failedBlocker)
    }

    // The RemoteDurable outcome is recorded before the handoff is removed, because
    // dependencyDisposition treats a blocker that is neither listed nor recorded as RemoteDurable
    // as Failed. Then the local store is finalized, the handoff is removed and the provenance is
    // cleared; any failing step returns Deferred for the next drain.
    internal suspend fun applyRemoteDurable(
        handoff: FastLocalFinalizationHandoff
    ): FastLocalFinalization {
        if (!ensureDependencyOutcome(
                handoff,
                FastLocalFinalizationDependencyOutcome.RemoteDurable
            )
        ) {
            return FastLocalFinalization.Deferred
        }
        val finalization = finalizationOr<FastLocalFinalization>(FastLocalFinalization.Deferred) {
            localStore.finalizeRemoteDurable(handoff)
        }
        // A non-Applied result from the local store is returned unchanged, and the handoff is
        // kept.
        if (finalization != FastLocalFinalization.Applied) return finalization
        if (
            !finalizationOr(false) {
                handoffStore.remove(handoff)
            }
        ) {
            return FastLocalFinalization.Deferred
        }
        return if (removeOwnerProvenanceIfMatches(handoff)) {
            finalization
        } else {
            FastLocalFinalization.Deferred
        }
    }

    // Follows the same sequence as applyRemoteDurable with a TransportFailed outcome, except that
    // owner provenance is removed only for transient control handoffs. For other handoffs it stays
    // after the handoff is deleted.
    private suspend fun applyTransportFailure(
        handoff: FastLocalFinalizationHandoff
    ): FastLocalFinalization {
        if (!ensureDependencyOutcome(
                handoff,
                FastLocalFinalizationDependencyOutcome.TransportFailed
            )
        ) {
            return FastLocalFinalization.Deferred
        }
        val finalization = finalizationOr<FastLocalFinalization>(FastLocalFinalization.Deferred) {
            localStore.finalizeTransportFailure(handoff)
        }
        if (finalization != FastLocalFinalization.Applied) return finalization
        if (
            !finalizationOr(false) {
                handoffStore.remove(handoff)
            }
        ) {
            return FastLocalFinalization.Deferred
        }
        if (!handoff.transientControl) return finalization
        return if (removeOwnerProvenanceIfMatches(handoff)) {
            finalization
        } else {
            FastLocalFinalization.Deferred
        }
    }

    // Returns true when no provenance can be read, whether absent or on a read failure, or when a
    // matching one was removed. Returns false when the provenance belongs to another handoff or
    // its removal throws.
    internal suspend fun removeOwnerProvenanceIfMatches(
        handoff: FastLocalFinalizationHandoff
    ): Boolean {
        val provenance =
            finalizationOr(null) {
                handoffStore.messageOwnerProvenance(
                    handoff.fastMessageId
                )
            } ?: return true
        if (!provenance.matches(handoff)) return false
        return finalizationOr(false) {
            handoffStore.removeMessageOwnerProvenance(provenance)
            true
        }
    }

    // Recording is skipped, returning true, when the handoff has no semantic dedupe key and no
    // listed handoff is blocked by it; a failed listing also counts as none here. Otherwise the
    // outcome is recorded with a timestamp of at least 1, and a thrown error gives false so
    // callers defer.
    private suspend fun ensureDependencyOutcome(
        handoff: FastLocalFinalizationHandoff,
        outcome: FastLocalFinalizationDependencyOutcome
    ): Boolean {
        if (
            handoff.semanticDedupeKey == null &&
            !finalizationOr(false) {
                handoffStore.listForAuthority(handoff.authority).any { dependent ->
                        dependent.blockedByFastMessageId == handoff.fastMessageId
                    }
            }
        ) {
            return true
        }
        return finalizationOr(false) {
            handoffStore.recordDependencyOutcome(
                authority = handoff.authority,
                fastMessageId = handoff.fastMessageId,
                outcome = outcome,
                observedAtMillis = nowMillis().coerceAtLeast(1L)
            )
        }
    }

    // CancellationException is rethrown so coroutine cancellation still propagates. Any other
    // throwable is swallowed and replaced by the fallback.
    private suspend fun <T> finalizationOr(
        fallback: T,
        block: suspend () -> T
    ): T = try {
        block()
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: Throwable) {
        fallback
    }

    // A handoff with no blocker is Satisfied, and a recorded outcome overrides the blocker's
    // stored state. Otherwise the listed blocker's state maps directly. If the blocker is not
    // listed, the outcome is read again, since it may have been recorded and the blocker removed
    // between the two reads; anything other than RemoteDurable counts as Failed.
    private suspend fun dependencyDisposition(
        dependent: FastLocalFinalizationHandoff
    ): FastLocalFinalizationDependencyDisposition {
        val dependencyId = dependent.blockedByFastMessageId
            ?: return FastLocalFinalizationDependencyDisposition.Satisfied
        when (
            handoffStore.dependencyOutcome(
                authority = dependent.authority,
                fastMessageId = dependencyId
            )
        ) {
            FastLocalFinalizationDependencyOutcome.RemoteDurable ->
                return FastLocalFinalizationDependencyDisposition.Satisfied

            FastLocalFinalizationDependencyOutcome.TransportFailed ->
                return FastLocalFinalizationDependencyDisposition.Failed

            null -> Unit
        }
        val dependency = handoffStore.listForAuthority(
            dependent.authority
        ).firstOrNull { candidate ->
            candidate.fastMessageId == dependencyId
        } ?: return when (
            handoffStore.dependencyOutcome(
                authority = dependent.authority,
                fastMessageId = dependencyId
            )
        ) {
            FastLocalFinalizationDependencyOutcome.RemoteDurable ->
                FastLocalFinalizationDependencyDisposition.Satisfied

            else -> FastLocalFinalizationDependencyDisposition.Failed
        }
        return when (dependency.state) {
            FastLocalFinalizationHandoffState.AwaitingTransport ->
                FastLocalFinalizationDependencyDisposition.Waiting

            FastLocalFinalizationHandoffState.RemoteDurable ->
                FastLocalFinalizationDependencyDisposition.Satisfied

            FastLocalFinalizationHandoffState.TransportFailed ->
                FastLocalFinalizationDependencyDisposition.Failed
        }
    }

    // A dependent that is already RemoteDurable is not failed and stays deferred. An
    // AwaitingTransport dependent is first moved to TransportFailed, and a null transition defers
    // it.
    private suspend fun finalizeFailedDependent(
        dependent: FastLocalFinalizationHandoff
    ): FastLocalFinalization {
        val failed = when (dependent.state) {
            FastLocalFinalizationHandoffState.AwaitingTransport ->
                handoffStore.transition(
                    dependent,
                    FastLocalFinalizationHandoffState.TransportFailed
                ) ?: return FastLocalFinalization.Deferred

            FastLocalFinalizationHandoffState.TransportFailed ->
                dependent

            FastLocalFinalizationHandoffState.RemoteDurable ->
                return FastLocalFinalization.Deferred
        }
        return applyTransportFailure(failed)
    }

    // Batch limits: 8 handoffs per background batch, which is also the default drain size; 32 as
    // the largest drain request; and 64 batches per drainAvailableBatches call.
    private companion object {
        const val maximumBackgroundDrainHandoffs = 8
        const val maximumDrainHandoffHardLimit = 32
        const val maximumPagedDrainPasses = 64
    }
}
