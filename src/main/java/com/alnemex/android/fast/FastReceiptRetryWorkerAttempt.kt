/*
 * Runs a single retry of a pending fast receipt and turns the result into a
 * FastReceiptRetryOutcome. It checks the owner pin, the push gate and admission, then claims an
 * attempt lease in the outbox. It checks the same things again after the claim and once more
 * inside the transport's pre-send callback, then sends a wake request. The local flag
 * transportStarted is set only in that callback, and it decides the cleanup. While it is false, a
 * failure restores or retires the lease, because nothing went out. Once it is true, the attempt is
 * kept as an ambiguous send to be retried. Outbox writes that follow a send run under
 * NonCancellable so they finish even when the coroutine is cancelled.
 */
package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.push.AlneMexDirectAuxiliaryAdmissionRevokedException
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * By default the admission checks are built from the application context. afterEarlyAdmission
 * receives the first admission result before any pin or gate check is made.
 */
internal class FastReceiptRetryWorkerAttempt(
    context: Context,
    private val outbox: FastReceiptRetryOutbox,
    private val pushWorkAllowed: () -> Boolean,
    private val baseAdmissionAllowed: suspend (PendingFastReceiptRetry) -> Boolean = { retry ->
        fastReceiptBaseAdmissionAllowed(context.applicationContext, retry)
    },
    private val authoritativeAdmissionRevoked: suspend (PendingFastReceiptRetry) -> Boolean = { retry ->
        fastReceiptAuthoritativeAdmissionRevoked(context.applicationContext, retry)
    },
    private val transport: FastPushTransport = FastPushClient(),
    private val afterEarlyAdmission: suspend (Boolean) -> Unit = {},
) {
    private val appContext = context.applicationContext

    suspend fun runPeerLocked(
        entry: PendingFastReceiptRetry,
        pin: DirectChatLocalAuthorityOperationPin,
    ): FastReceiptRetryOutcome {
        val retry = entry
        // The first admission result only reaches the hook. The decision at the base-admission
        // check calls baseAdmissionAllowed again instead of reusing this value.
        val early = baseAdmissionAllowed(retry)
        afterEarlyAdmission(early)
        if (!pin.isCurrent()) return FastReceiptRetryOutcome.ParkedOwner
        if (!pushWorkAllowed()) return FastReceiptRetryOutcome.GatePaused
        // When base admission fails, only an authoritative revocation retires the entry. Otherwise
        // the entry is left untouched and the gate is reported as paused.
        if (!baseAdmissionAllowed(retry)) {
            if (authoritativeAdmissionRevoked(retry)) {
                outbox.retireIneligible(retry)
                return FastReceiptRetryOutcome.Superseded
            }
            return FastReceiptRetryOutcome.GatePaused
        }
        // A null claim means the entry could not be marked for this attempt. The result is
        // Superseded with no further outbox change.
        val claim = outbox.markAttempt(retry) ?: run {
            return FastReceiptRetryOutcome.Superseded
        }
        // From here on, every early exit has to release the claim with restoreUnsentAttempt so the
        // lease is not left held.
        if (!pin.isCurrent()) {
            outbox.restoreUnsentAttempt(claim)
            return FastReceiptRetryOutcome.ParkedOwner
        }
        if (!pushWorkAllowed()) {
            outbox.restoreUnsentAttempt(claim)
            return FastReceiptRetryOutcome.GatePaused
        }
        // Set once the lease is marked as sending; decides between restoring and keeping the attempt on failure.
        var transportStarted = false
        try {
            if (!baseAdmissionAllowed(claim.attempted)) {
                if (authoritativeAdmissionRevoked(claim.attempted)) {
                    throw AlneMexDirectAuxiliaryAdmissionRevokedException()
                }
                throw FastReceiptAdmissionDeferredException()
            }
            val request = claim.attempted.toWakeRequest()
            // The callback runs before the POST. If it throws before the flag is set, the catch
            // blocks see transportStarted as false and treat the attempt as unsent.
            val result = transport.sendWake(request) {
                // Re-check every gate right before the POST goes out.
                AlneMexPushAvailabilityRuntime.refresh(appContext)
                AlneMexPushPermissionGate.requireOutboundAllowed()
                check(pin.isCurrent()) { "Fast receipt wallet authority changed before transport" }
                if (!baseAdmissionAllowed(claim.attempted)) {
                    if (authoritativeAdmissionRevoked(claim.attempted)) {
                        throw AlneMexDirectAuxiliaryAdmissionRevokedException()
                    }
                    throw FastReceiptAdmissionDeferredException()
                }
                // A failed check throws IllegalStateException. That lands in the Throwable branch
                // with transportStarted still false.
                check(outbox.markTransportStarted(claim)) { "Fast receipt attempt lease is no longer current" }
                transportStarted = true
            }
            // A push_disabled result while transport never started means nothing was sent, so the
            // lease is restored and the gate is reported as paused.
            if (!transportStarted && result.deliveryMode == "push_disabled") {
                outbox.restoreUnsentAttempt(claim)
                return FastReceiptRetryOutcome.GatePaused
            }
            if (result.isDurableFastReceiptSuccessFor(request.fastMessageId)) {
                withContext(NonCancellable) {
                    outbox.completeAccepted(claim)
                }
                return FastReceiptRetryOutcome.Accepted
            }
            if (!transportStarted) {
                outbox.finishUnsentAttemptFailure(claim)
                return FastReceiptRetryOutcome.RetryPending
            }
            // The request was sent but not durably accepted, so the attempt stays recorded as
            // ambiguous and a retry is scheduled.
            withContext(NonCancellable) {
                outbox.finishRetryableTransportAmbiguityAndSchedule(claim)
            }
            return FastReceiptRetryOutcome.RetryPending
        } catch (cancellation: CancellationException) {
            // Bookkeeping runs under NonCancellable so it completes before the cancellation is
            // rethrown.
            withContext(NonCancellable) {
                if (transportStarted) {
                    outbox.finishRetryableTransportAmbiguityAndSchedule(claim)
                } else {
                    outbox.restoreUnsentAttemptAndSchedule(claim)
                }
            }
            throw cancellation
        } catch (deferred: FastReceiptAdmissionDeferredException) {
            if (!transportStarted) {
                outbox.restoreUnsentAttempt(claim)
            }
            return FastReceiptRetryOutcome.GatePaused
        } catch (revoked: AlneMexDirectAuxiliaryAdmissionRevokedException) {
            if (!transportStarted) {
                outbox.retireIneligible(claim.attempted)
            }
            return FastReceiptRetryOutcome.Superseded
        } catch (failure: Throwable) {
            // Availability is refreshed first so that outboundAllowed below reflects the current
            // state.
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (!transportStarted) {
                if (!AlneMexPushPermissionGate.outboundAllowed) {
                    outbox.restoreUnsentAttempt(claim)
                    return FastReceiptRetryOutcome.GatePaused
                }
                if (!pin.isCurrent()) {
                    outbox.restoreUnsentAttempt(claim)
                    return FastReceiptRetryOutcome.ParkedOwner
                }
                withContext(NonCancellable) {
                    outbox.finishUnsentAttemptFailureAndSchedule(claim)
                }
                // Only the first 16 characters of the message id are logged.
                Log.w(workerLogTag, "Fast receipt retry failed id=${retry.fastMessageId.take(16)}", failure)
                return FastReceiptRetryOutcome.RetryPending
            }
            // After the send started, a non-terminal failure may still have reached the server, so
            // the attempt is kept for retry.
            if (!failure.isTerminalFastPushPayloadFailure()) {
                withContext(NonCancellable) {
                    outbox.finishRetryableTransportAmbiguityAndSchedule(claim)
                }
                Log.w(
                    workerLogTag,
                    "Fast receipt final POST was ambiguous; exact key retained for retry id=${retry.fastMessageId.take(16)}",
                    failure,
                )
                return FastReceiptRetryOutcome.RetryPending
            }
            // A terminal payload failure is completed as accepted. This retires the key so the
            // payload is not sent again.
            withContext(NonCancellable) {
                outbox.completeAccepted(claim)
            }
            Log.w(
                workerLogTag,
                "Fast receipt final POST failed terminal payload validation; exact key retired id=${retry.fastMessageId.take(16)}",
                failure,
            )
            return FastReceiptRetryOutcome.Accepted
        }
    }

    private companion object {
        const val workerLogTag = "AlneMexFastReceiptRetry"
    }
}
