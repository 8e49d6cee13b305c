/*
 * Logs every outbox event from a background drain and, for submitted or sent messages with a
 * transaction id, launches at most one push hint per transaction. Admission is resolved first,
 * then the txId is recorded in the caller's shared hintedTxIds set and a
 * DirectContextualPushHintQueue claim is taken. The launched job checks push availability and the
 * outbound permission gate, then sends with retry through a final gate lambda. Each path through
 * the job ends the claim with one queue call: release, settle, retire or complete. Launched jobs
 * are appended to the shared hintJobs list, and invoke does not wait for them.
 */
package com.alnemex.android.chat

import android.content.Context
import android.util.Log
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.push.AlneMexDirectAuxiliaryAdmissionRevokedException
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.PushRegistrationClient
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Handles each outbox broadcast event seen during a background drain.
 *
 * Every event is logged. For submitted or sent messages that carry a
 * transaction id, a direct contextual push hint is admitted, claimed once
 * per transaction and sent from [hintScope]; the launched job is added to
 * [hintJobs].
 */
internal class DrainSummaryEventHandler(
    private val appContext: Context,
    private val walletRepository: WalletRepository,
    private val identityOutboxRouteStore: DirectChatIdentityOutboxRouteStore,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val hintedTxIds: MutableSet<String>,
    private val hintJobs: MutableList<Job>,
    private val hintScope: CoroutineScope,
    private val diagnostics: DiagnosticLogRepository,
) {
    /**
     * Logging runs for every event before any filtering; the error picks info or warning level,
     * and the throwable is attached only to the warning.
     */
    suspend operator fun invoke(event: ChatOutboxBroadcastMessageEvent) {
        event.error.also { error ->
            if (error == null) {
                Log.i("AlneMexOutboxDrain", "Background drain ${event.event}; id=${event.message.id}; type=${event.message.payloadType}")
            } else {
                Log.w("AlneMexOutboxDrain", "Background drain ${event.event}; id=${event.message.id}; type=${event.message.payloadType}", error)
            }
        }
        // Only these three event names with a non-null txId can lead to a hint; for example, an
        // event with a null txId is only logged.
        if ((event.event == "message_submitted" ||
                event.event == "message_sent" ||
                event.event == "message_sent_pending_indexer") &&
            event.txId != null
        ) {
            // A null admission sends no hint, and because the set add is short-circuited, the txId
            // is not recorded, so a later event for the same transaction can still try.
            val admission = resolveDirectContextualPushAdmission(
                appContext,
                event,
                walletRepository,
                identityOutboxRouteStore,
                messageRepository,
                contactRepository,
            )
            // Only one hint per transaction within this drain.
            if (admission != null &&
                hintedTxIds.add(admission.pending.txId)
            ) {
                val txId = admission.pending.txId
                val hint = admission.pending.hint
                val pushRoute = admission.pushRoute
                val resolvedSenderAddress = admission.resolvedSenderAddress
                // A new queue is built for each admitted hint, and the claim it returns is the
                // lease that the job must end.
                val queue = DirectContextualPushHintQueue(
                    appContext,
                )
                // When admitAndClaim gives null, invoke returns without launching, but the txId
                // stays in hintedTxIds, so no later event in this drain retries it.
                val claim = queue.admitAndClaim(admission.pending)
                    ?: return

                // The job is added to hintJobs at launch, so the caller can wait on or cancel
                // sends still in flight.
                hintJobs += hintScope.launch {
                    AlneMexPushAvailabilityRuntime.refresh(appContext)
                    // If outbound push is not allowed, the claim is released as unsent rather than
                    // settled as a failure, and nothing is logged.
                    if (!AlneMexPushPermissionGate.outboundAllowed) {
                        queue.releaseUnsentAttempt(claim)
                        return@launch
                    }
                    AlneMexPushAvailabilityRuntime.refresh(appContext)
                    if (!AlneMexPushPermissionGate.outboundAllowed) {
                        queue.releaseUnsentAttempt(claim)
                        return@launch
                    }
                    // Set only inside the final gate lambda after the queue confirms the lease;
                    // the settlement paths use it to separate a failure before transport from one
                    // after.
                    var transportStarted = false
                    val result: Result<DirectContextualPushHintResult> =
                        try {
                            // Whether an exception from the trailing lambda comes back as a failed
                            // Result or is caught below, the code after this try treats it as a
                            // failure.
                            sendDirectContextualPushHintWithRetry(
                                appContext,
                                walletRepository,
                                pushRoute.wireRecipientAddress,
                                txId,
                                hint,
                                pushRoute.expectedSenderAddress,
                                PushRegistrationClient(
                                    connectTimeoutMillis = 5000,
                                    readTimeoutMillis = 10000,
                                ),
                            ) {
                                // Final gate right before the transport starts.
                                AlneMexPushAvailabilityRuntime.refresh(
                                    appContext,
                                )
                                AlneMexPushPermissionGate
                                    .requireOutboundAllowed()
                                val allowed =
                                    directContextualFinalAdmissionAllowed(
                                        appContext,
                                        admission,
                                    )
                                // Revocation throws a dedicated exception, which is handled
                                // separately after the try.
                                if (!allowed) {
                                    throw AlneMexDirectAuxiliaryAdmissionRevokedException()
                                }
                                val current =
                                    queue.markTransportStarted(
                                        claim,
                                    )
                                // If the queue reports the lease as no longer current, check
                                // throws IllegalStateException before transport, and
                                // transportStarted stays false.
                                check(current) {
                                    "Direct contextual background push attempt lease is no longer current"
                                }
                                transportStarted = true
                            }
                        } catch (error: CancellationException) {
                            // Cancellation settles the claim with the current transportStarted
                            // value and is then rethrown, so the coroutine still ends as cancelled
                            // instead of becoming a failed Result below.
                            queue.settleFailedTransport(
                                claim = claim,
                                senderAddress =
                                    resolvedSenderAddress,
                                wireRecipientAddress =
                                    pushRoute.wireRecipientAddress,
                                transportStarted = transportStarted,
                                error = error,
                            )
                            throw error
                        } catch (error: Throwable) {
                            // Any other throwable becomes a failed Result and takes the same path
                            // as a failure returned by the send.
                            Result.failure(error)
                        }
                    // Revocation is checked before fold: the claim is retired as ineligible
                    // instead of settled, and the log records that no retry is scheduled.
                    if (result.exceptionOrNull() is AlneMexDirectAuxiliaryAdmissionRevokedException) {
                        val revoked =
                            queue.retireClaimIneligible(claim)
                        // The identity route entry is removed only when the retired record carries
                        // a message id.
                        revoked?.messageId?.let { messageId ->
                            identityOutboxRouteStore.delete(messageId)
                        }
                        diagnostics.log(
                            level = "INFO",
                            category = "transport",
                            event =
                                "background_direct_contextual_push_hint_contact_revoked",
                            conversationId = event.message.conversationId,
                            messageId = event.message.id,
                            txId = txId,
                            details =
                                "finalGate=true; retryScheduled=false",
                        )
                        return@launch
                    }
                    result.fold(
                        onSuccess = { hintResult ->
                            val terminalSuccess =
                                queue.completeAccepted(
                                    claim,
                                )
                            if (terminalSuccess) {
                                // The route entry is deleted only when completeAccepted reports
                                // the claim as terminal; otherwise the entry is kept and the
                                // success is logged at WARN as a stale claim.
                                identityOutboxRouteStore.delete(
                                    event.message.id,
                                )
                            }
                            diagnostics.log(
                                level =
                                    if (terminalSuccess) "INFO"
                                    else "WARN",
                                category = "transport",
                                event =
                                    if (terminalSuccess)
                                        "background_direct_contextual_push_hint_sent"
                                    else
                                        "background_direct_contextual_push_hint_accepted_stale_claim",
                                conversationId =
                                    event.message.conversationId,
                                messageId = event.message.id,
                                txId = txId,
                                details =
                                    "eventType=${hint.eventType}; alias=${hint.alias}; payloadBytes=${hint.payloadBytes}; payloadKind=${hint.payloadKind.orEmpty()}; mode=${hintResult.mode}; attempt=${hintResult.attempt}; terminalClaim=$terminalSuccess",
                            )
                        },
                        onFailure = { error ->
                            AlneMexPushAvailabilityRuntime.refresh(appContext)
                            val explicitPermissionRefusal =
                                !transportStarted &&
                                    !AlneMexPushPermissionGate
                                        .outboundAllowed
                            if (explicitPermissionRefusal) {
                                // A failure with no transport started while outbound is now
                                // disallowed counts as a permission refusal, so the claim is
                                // released rather than recorded as a failed transport.
                                queue.releaseUnsentAttempt(claim)
                            } else {
                                // Every other failure, including a stale lease from the final
                                // gate, is settled with the error and the transportStarted flag.
                                queue.settleFailedTransport(
                                    claim = claim,
                                    senderAddress =
                                        resolvedSenderAddress,
                                    wireRecipientAddress =
                                        pushRoute.wireRecipientAddress,
                                    transportStarted =
                                        transportStarted,
                                    error = error,
                                )
                            }
                            diagnostics.log(
                                level = "WARN",
                                category = "transport",
                                event =
                                    "background_direct_contextual_push_hint_failed",
                                conversationId =
                                    event.message.conversationId,
                                messageId = event.message.id,
                                txId = txId,
                                details =
                                    "eventType=${hint.eventType}; alias=${hint.alias}; payloadKind=${hint.payloadKind.orEmpty()}; error=${error.message.orEmpty().take(180)}",
                            )
                        },
                    )
                }
            }
        }
    }
}
