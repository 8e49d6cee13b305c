/*
 * Sends a push hint for an outbox broadcast event once admission resolves and the hint queue
 * grants a claim. A claimed hint is released when outbound push is not allowed. Otherwise it is
 * sent through the retry helper, whose final gate shares the transportStarted flag. The result
 * then settles the claim one way: retired if the contact was revoked, completed on success, or
 * settled or released on failure. Cancellation settles the claim first and then rethrows.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.chat.ChatOutboxBroadcastMessageEvent
import com.alnemex.android.chat.DirectContextualPushHintQueue
import com.alnemex.android.chat.resolveDirectContextualPushAdmission
import com.alnemex.android.db.DiagnosticLogSanitizer
import com.alnemex.android.push.AlneMexDirectAuxiliaryAdmissionRevokedException
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.PushRegistrationClient

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

internal suspend fun ChatOutboxUiCoordinator.sendDirectContextualHintIfEligibleBody(
    appContext: Context,
    event: ChatOutboxBroadcastMessageEvent
) {
    // If no admission resolves, the function returns before anything is queued or sent.
    val admission = resolveDirectContextualPushAdmission(
        context = appContext,
        event = event,
        walletRepository = repository,
        identityOutboxRouteStore = identityOutboxRouteStore,
        messageRepository = identityRouteMessageRepository,
        contactRepository = identityRouteContactRepository
    ) ?: return

    val txId = admission.pending.txId
    val hint = admission.pending.hint
    val route = admission.pushRoute
    val senderAddress = admission.resolvedSenderAddress
    val queue = DirectContextualPushHintQueue(appContext)
    // A null claim ends the function. Past this point, every path must release, settle, retire or
    // complete queuedHint.
    val queuedHint = queue.admitAndClaim(admission.pending) ?: return

    // Push availability is refreshed before the permission gate is read. When outbound push is
    // denied, the claim is released unsent rather than left held.
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    if (!AlneMexPushPermissionGate.outboundAllowed) {
        queue.releaseUnsentAttempt(queuedHint)
        return
    }

    // The connect timeout is 5 seconds and the read timeout is 10 seconds.
    val client = PushRegistrationClient(connectTimeoutMillis = 5_000, readTimeoutMillis = 10_000)
    // This mutable flag is passed to the final-gate call. It is read afterwards to tell whether
    // the transport began.
    val transportStarted = Ref.BooleanRef()

    // Apart from cancellation, every failure becomes a Result.failure so that one path below
    // handles it.
    val result = try {
        sendDirectContextualHintWithRetry(
            event = event,
            txId = txId,
            hint = hint,
            pushRoute = route,
            client = client
        ) {
            // Final gate right before the hint is handed to the push service.
            sendDirectContextualHintIfEligibleResult(appContext, admission, queue, queuedHint, transportStarted)
        }
    } catch (error: CancellationException) {
        // Cancellation still settles the claim, using the current transport flag, and then
        // rethrows so that cancellation propagates.
        queue.settleFailedTransport(
            claim = queuedHint,
            senderAddress = senderAddress,
            wireRecipientAddress = route.wireRecipientAddress,
            transportStarted = transportStarted.element,
            error = error
        )
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }

    // Revocation is checked before the success and failure handling. This keeps it from being
    // settled as a transport failure and ends with no retry.
    if (result.exceptionOrNull() is AlneMexDirectAuxiliaryAdmissionRevokedException) {
        val ineligibleHint = queue.retireClaimIneligible(queuedHint)
        // The route entry is deleted only when the retired hint carries a message id.
        ineligibleHint?.messageId?.let { identityOutboxRouteStore.delete(it) }
        logDiagnostic(
            "INFO",
            "transport",
            "direct_contextual_push_hint_contact_revoked",
            event.message.conversationId,
            event.message.id,
            txId,
            "finalGate=true; retryScheduled=false"
        )
        return
    }

    result.onSuccess { attempt ->
        val completedTerminally = queue.completeAccepted(queuedHint)
        // The route entry is removed only on a terminal completion. A stale claim that was
        // accepted only logs a warning.
        if (completedTerminally) {
            identityOutboxRouteStore.delete(event.message.id)
        }
        logDiagnostic(
            if (completedTerminally) "INFO" else "WARN",
            "transport",
            if (completedTerminally) {
                "direct_contextual_push_hint_sent"
            } else {
                "direct_contextual_push_hint_accepted_stale_claim"
            },
            event.message.conversationId,
            event.message.id,
            txId,
            "eventType=${hint.eventType}; alias=${hint.alias}; peer=${event.message.peerAddress.take(32)}; " +
                "payloadKind=${hint.payloadKind.orEmpty()}; attempt=$attempt; terminalClaim=$completedTerminally"
        )
    }.onFailure { error ->
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        // A send whose transport started is always settled. Otherwise, if push permission was
        // withdrawn during the send, the attempt is released unsent rather than recorded as a
        // transport failure.
        if (transportStarted.element || AlneMexPushPermissionGate.outboundAllowed) {
            // The failure is recorded along with whether the transport had started.
            queue.settleFailedTransport(
                claim = queuedHint,
                senderAddress = senderAddress,
                wireRecipientAddress = route.wireRecipientAddress,
                transportStarted = transportStarted.element,
                error = error
            )
        } else {
            queue.releaseUnsentAttempt(queuedHint)
        }

        // The error is logged only after the sanitizer has summarised it.
        logDiagnostic(
            "WARN",
            "transport",
            "direct_contextual_push_hint_failed",
            event.message.conversationId,
            event.message.id,
            txId,
            "eventType=${hint.eventType}; alias=${hint.alias}; payloadKind=${hint.payloadKind.orEmpty()}; " +
                "error=${DiagnosticLogSanitizer.errorSummary(error)}"
        )
    }
}
