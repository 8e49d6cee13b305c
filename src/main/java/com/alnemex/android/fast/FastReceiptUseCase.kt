/*
 * Sends delivered and read receipts for inbound Fast messages as push wakes, and applies receipts
 * from the peer to the local store. Each public path resolves the observed read authority and
 * builds a wake request. It then runs the Locked-suffixed work inside
 * DirectChatPeerAuthorityRuntime.withPeerOperation for the sender's wallet. The retry store stages
 * an attempt before any network call, and each exit from a send completes, restores, retires or
 * marks that attempt ambiguous. Which one depends on whether the transport reported the wake as
 * started. An authority pin is held across the send and checked again at each step.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.push.AlneMexDirectAuxiliaryAdmissionRevokedException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Same text as the type written into each request built by receiptRequest.
 */
const val fastReceiptWakeType: String = "alnemex_fast_receipt_v1"

/**
 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, the same span receiptRequest
 * adds to its creation time.
 */
private const val fastReceiptWakeTtlMillis: Long = 7 * 24 * 60 * 60 * 1000L

/**
 * A result counts only when it echoes the expected id and reports both ok and accepted; ok without
 * accepted is not durable.
 */
fun FastPushSendResult.isDurableFastReceiptSuccessFor(expectedFastMessageId: String): Boolean =
    fastMessageId == expectedFastMessageId && ok && accepted

/**
 * Defaults are a real push client and a retry store that does nothing; onLocalRead runs after a
 * local read is recorded and before the read receipt is sent.
 */
class FastReceiptUseCase internal constructor(
    private val localStore: FastReceiptLocalStore,
    private val transport: FastPushTransport = FastPushClient(),
    private val retryStore: FastReceiptRetryStore = NoopFastReceiptRetryStore,
    private val onLocalRead: suspend (FastMessageEntity) -> Unit = {}
) {
    // Returns false without sending when the store reports no observed authority for the message.
    suspend fun acknowledgeStored(message: FastMessageEntity): Boolean {
        val observedAuthority = localStore.observedAuthorityForStoredMessage(message) ?: return false
        return acknowledgeStored(message, observedAuthority)
    }

    suspend fun acknowledgeStored(
        message: FastMessageEntity,
        expectedAuthority: FastObservedReadAuthority
    ): Boolean = sendReceipt(
        message,
        FastReceiptState.Delivered,
        expectedAuthority
    )

    // Same authority lookup, but the message is also recorded as read locally before a Read
    // receipt is sent.
    suspend fun markReadAndAcknowledge(message: FastMessageEntity): Boolean {
        val observedAuthority = localStore.observedAuthorityForStoredMessage(message) ?: return false
        return markReadAndAcknowledge(message, observedAuthority)
    }

    suspend fun markReadAndAcknowledge(
        message: FastMessageEntity,
        expectedAuthority: FastObservedReadAuthority
    ): Boolean {
        // A null request (outbound message or no route alias) ends the call before any peer
        // operation is entered.
        val request = receiptRequest(message, FastReceiptState.Read) ?: return false
        return DirectChatPeerAuthorityRuntime.withPeerOperation(request.toWallet) {
            markReadAndAcknowledgePeerLocked(message, expectedAuthority, request)
        }
    }

    internal suspend fun markReadAndAcknowledgePeerLocked(
        message: FastMessageEntity,
        expectedAuthority: FastObservedReadAuthority,
        request: FastPushWakeRequest
    ): Boolean {
        // Masking with Int.MAX_VALUE clears the sign bit so the index is never negative; a hash of
        // -5 becomes 2147483643, which modulo 64 is stripe 59.
        val lockIndex = (request.fastMessageId.hashCode() and Int.MAX_VALUE) % readStageLocks.size
        // The block's value is the handle returned by confirmLocalRead, or null when nothing was
        // staged; the returns inside leave the whole method.
        val retryHandle = readStageLocks[lockIndex].withLock {
            if (!localStore.isObservedAuthorityCurrent(expectedAuthority)) return false
            // When outbound sending is not allowed nothing is staged, yet the local read is still
            // recorded and the method later returns true without sending.
            val stageOutcome = if (!retryStore.refreshOutboundAllowed()) {
                FastReceiptStageOutcome.Unavailable
            } else {
                retryStore.stageAwaitingLocalRead(
                    request,
                    FastReceiptOwnerAuthority.from(expectedAuthority.localAuthority)
                )
            }
            val staged = (stageOutcome as? FastReceiptStageOutcome.Ready)?.handle
            // If marking read throws, the staged attempt is discarded first so no receipt waits on
            // a read that never happened.
            val updated = try {
                localStore.markRead(message.fastMessageId, expectedAuthority = expectedAuthority)
            } catch (error: Throwable) {
                staged?.let { cancelStaged(it) }
                throw error
            }
            // A negative count fails; zero rows pass only if the message was already read, by
            // timestamp or status. Example: 0 updated, readAtMillis null, status delivered gives
            // false.
            if (
                updated < 0 ||
                (
                    updated <= 0 &&
                        message.readAtMillis == null &&
                        !message.status.trim().equals(FastMessageStatus.Read.wireValue, ignoreCase = true)
                    )
            ) {
                staged?.let { cancelStaged(it) }
                return false
            } else {
                staged?.let { retryStore.confirmLocalRead(it) }
            }
        }
        // The pin is taken after the stripe lock is released; if none is available, any confirmed
        // attempt is restored as unsent and the call returns false.
        val pin = localStore.acquireObservedAuthorityPin(expectedAuthority)
            ?: return retryHandle?.let {
                retryStore.restoreUnsentAttempt(it)
                false
            } ?: false
        // use closes the pin on every exit from the block, including the early returns.
        return pin.use {
            if (!pin.isCurrent()) {
                retryHandle?.let { retryStore.restoreUnsentAttempt(it) }
                return false
            }
            // The callback can suspend, so the pin is checked again before any send.
            onLocalRead(message)
            if (!pin.isCurrent()) {
                retryHandle?.let { retryStore.restoreUnsentAttempt(it) }
                return false
            }
            // With no handle, or a claim-managed handle lacking an attempt claim, nothing is sent
            // here and the local read alone counts as success.
            if (retryHandle == null || (retryHandle.claimManaged && retryHandle.attemptClaim == null)) {
                true
            } else {
                sendPreparedReceiptPeerLocked(request, retryHandle, pin)
            }
        }
    }

    // Returns the store's update count; the timestamp is used only for Read.
    internal suspend fun applyRemoteReceipt(
        fastMessageId: String,
        state: FastReceiptState,
        atMillis: Long
    ): Int = when (state) {
        FastReceiptState.Delivered -> localStore.markDelivered(fastMessageId)
        FastReceiptState.Read -> localStore.markRemoteRead(fastMessageId, atMillis)
    }

    private suspend fun sendReceipt(
        message: FastMessageEntity,
        state: FastReceiptState,
        expectedAuthority: FastObservedReadAuthority
    ): Boolean {
        val request = receiptRequest(message, state) ?: return false
        return DirectChatPeerAuthorityRuntime.withPeerOperation(request.toWallet) {
            sendReceiptPeerLocked(expectedAuthority, request)
        }
    }

    // Checks run in order: authority current, outbound allowed, then staging; an already terminal
    // receipt counts as success with no send.
    internal suspend fun sendReceiptPeerLocked(
        expectedAuthority: FastObservedReadAuthority,
        request: FastPushWakeRequest
    ): Boolean {
        if (!localStore.isObservedAuthorityCurrent(expectedAuthority)) return false
        if (!retryStore.refreshOutboundAllowed()) return false
        val stageOutcome = retryStore.stageOutcome(
            request,
            FastReceiptOwnerAuthority.from(expectedAuthority.localAuthority)
        )
        if (stageOutcome == FastReceiptStageOutcome.AlreadyTerminal) return true
        val retryHandle = (stageOutcome as? FastReceiptStageOutcome.Ready)?.handle ?: return false
        if (retryHandle.claimManaged && retryHandle.attemptClaim == null) return true
        // Failing to pin the authority after staging puts the attempt back as unsent.
        val pin = localStore.acquireObservedAuthorityPin(expectedAuthority) ?: run {
            retryStore.restoreUnsentAttempt(retryHandle)
            return false
        }
        return pin.use {
            if (!pin.isCurrent()) {
                retryStore.restoreUnsentAttempt(retryHandle)
                false
            } else {
                sendPreparedReceiptPeerLocked(request, retryHandle, pin)
            }
        }
    }

    private fun receiptRequest(
        message: FastMessageEntity,
        state: FastReceiptState
    ): FastPushWakeRequest? {
        // Direction is trimmed and compared case-insensitively.
        if (!message.direction.trim().equals(FastMessageDirection.Inbound.wireValue, ignoreCase = true)) return null
        val routeAlias = ContextualAliasPolicy.canonicalModernRouteAlias(
            message.receiverAddress,
            message.senderAddress,
            visiblePush = false
        ) ?: return null
        val now = System.currentTimeMillis()
        // The receipt goes from the local receiver back to the sender. Example: id m1 from sender
        // S gives collapse key fast-receipt:S:m1:<state> and dedupe key fast-receipt:m1:<state>,
        // so Delivered and Read stay distinct.
        return FastPushWakeRequest(
            type = "alnemex_fast_receipt_v1",
            fastMessageId = message.fastMessageId,
            fromWallet = message.receiverAddress,
            toWallet = message.senderAddress,
            routeAlias = routeAlias,
            payloadKind = "receipt",
            deliveryKind = "receipt",
            receiptState = state.wireValue,
            createdAtMillis = now,
            // Receipt wakes stay valid for seven days.
            expiresAtMillis = now + 7L * 24L * 60L * 60L * 1000L,
            collapseKey = "fast-receipt:${message.senderAddress}:${message.fastMessageId}:${state.wireValue}",
            dedupeKey = "fast-receipt:${message.fastMessageId}:${state.wireValue}"
        )
    }

    // Before the wake starts, failures restore or retire the attempt as unsent; after it starts
    // they are recorded as a retryable ambiguity.
    private suspend fun sendPreparedReceiptPeerLocked(
        request: FastPushWakeRequest,
        retryHandle: FastReceiptRetryHandle,
        pin: FastObservedReadOperationPin
    ): Boolean {
        if (!pin.isCurrent()) {
            retryStore.restoreUnsentAttempt(retryHandle)
            return false
        }
        if (!retryStore.refreshOutboundAllowed()) {
            retryStore.restoreUnsentAttempt(retryHandle)
            return false
        }
        var wakeStarted = false
        val response = try {
            // A refused admission becomes one of two exceptions so the catches below can retire a
            // revoked admission but only restore a deferred one.
            if (!retryStore.finalAdmissionAllowed(request, retryHandle)) {
                if (retryStore.authoritativeAdmissionRevoked(retryHandle)) {
                    throw AlneMexDirectAuxiliaryAdmissionRevokedException()
                }
                throw FastReceiptUseCaseAdmissionDeferredException()
            }
            transport.sendWake(request) { wakeStarted = true }
        } catch (error: CancellationException) {
            if (!wakeStarted) {
                retryStore.restoreUnsentAttempt(retryHandle)
            } else {
                withContext(NonCancellable) { retryStore.finishRetryableTransportAmbiguity(retryHandle) }
            }
            throw error
        } catch (error: FastReceiptUseCaseAdmissionDeferredException) {
            if (!wakeStarted) withContext(NonCancellable) { retryStore.restoreUnsentAttempt(retryHandle) }
            return false
        } catch (error: AlneMexDirectAuxiliaryAdmissionRevokedException) {
            if (!wakeStarted) withContext(NonCancellable) { retryStore.retireRevokedAdmission(retryHandle) }
            return false
        } catch (error: Throwable) {
            if (wakeStarted) {
                withContext(NonCancellable) { retryStore.finishRetryableTransportAmbiguity(retryHandle) }
            } else {
                if (!retryStore.refreshOutboundAllowed()) {
                    retryStore.restoreUnsentAttempt(retryHandle)
                } else if (pin.isCurrent()) {
                    retryStore.finishUnsentAttemptFailure(retryHandle)
                } else {
                    retryStore.restoreUnsentAttempt(retryHandle)
                }
            }
            throw error
        }
        // A push_disabled reply with no wake started puts the attempt back as unsent.
        if (!wakeStarted && response.deliveryMode == "push_disabled") {
            retryStore.restoreUnsentAttempt(retryHandle)
        }
        // A durable result completes the attempt; a non-durable one after the wake started is left
        // as a retryable ambiguity.
        return response.isDurableFastReceiptSuccessFor(request.fastMessageId).also { durable ->
            if (durable) {
                withContext(NonCancellable) {
                    retryStore.completeAccepted(request, retryHandle)
                }
            } else if (wakeStarted) {
                withContext(NonCancellable) {
                    retryStore.finishRetryableTransportAmbiguity(retryHandle)
                }
            }
        }
    }

    // Discard failures are swallowed so the caller's own exception or false return is what
    // surfaces.
    private suspend fun cancelStaged(retryHandle: FastReceiptRetryHandle) {
        runCatching { retryStore.discardUnsentStage(retryHandle) }
    }

    // Being in the companion, the 64 stripes are shared by every instance, so two use-case objects
    // handling the same id contend for one lock.
    private companion object {
        // Striped locks, picked by message id hash, serialize read staging per message.
        val readStageLocks = Array(64) { Mutex() }
    }
}
