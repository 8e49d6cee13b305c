package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.chat.ContactInviteLiveAcceptedResponseProof
import com.alnemex.android.chat.ConversationControlPayload
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import java.util.Locale

object FastPushWakeIngestor {
    private const val TAG = "AlneMexFastWake"

    suspend fun ingest(
        input: FastPushWakeIngestInput,
        diagnosticsOverride: DiagnosticLogRepository? = null,
        acceptInvite: (suspend (
            inviteEnvelope: com.alnemex.crypto.ContactInviteMessageEnvelope,
            routeHintEnvelope: com.alnemex.crypto.ContactRouteHintEnvelope?,
        ) -> ContactInviteAcceptance)? = null,
        prepareLiveAcceptedInviteResponse: (suspend (ConversationControlPayload) -> ContactInviteLiveAcceptedResponseProof)? = null,
        enqueueContactInviteControl: (suspend (ConversationControlPayload) -> Unit)? = null,
        encryptCapabilityPayloadWithAuthorizedVault: ((
            payload: ContactCapabilityPayload,
            recipientBindingPublicKeyBase64: String,
            senderSigningPublicKeyBase64: String,
            senderSigningPrivateKeyBase64: String,
            recipientBindingSignaturePayloadBase64: String,
            recipientBindingSignatureBase64: String,
        ) -> ContactCapabilityEnvelope)? = null,
        requireCapabilityStrictP256Signatures: Boolean = false,
    ): FastPushWakeIngestResult {
        // A null wake is rejected first, before a context is needed or any diagnostics are
        // written.
        val wake = input.wake ?: return FastPushWakeIngestResult(
            accepted = false,
            reason = "invalid_wake_payload",
        )

        val context = input.context ?: return FastPushWakeIngestResult(
            accepted = false,
            reason = "missing_context",
        )
        // A supplied repository takes precedence; otherwise one is derived from the context.
        val diagnostics = diagnosticsOverride ?: diagnosticLogRepository(context)

        // A rejected wake is logged under its kind's wire value and returns before any database is
        // opened.
        if (!wake.accepts(context)) {
            logFastWake(diagnostics, wake, "fast_wake_rejected_${wake.kind.wireValue}")
            return FastPushWakeIngestResult(accepted = false, reason = "wake_rejected")
        }

        return when (wake.kind) {
            FastPushWakeKind.FastNoteRequest -> ingestNoteRequestWake(
                wake = wake,
                context = context,
                diagnostics = diagnostics,
                acceptInvite = acceptInvite,
                prepareLiveAcceptedInviteResponse = prepareLiveAcceptedInviteResponse,
                encryptCapabilityPayloadWithAuthorizedVault = encryptCapabilityPayloadWithAuthorizedVault,
                requireCapabilityStrictP256Signatures = requireCapabilityStrictP256Signatures,
            )
            FastPushWakeKind.FastNoteResponse -> ingestNoteResponseWake(
                wake = wake,
                context = context,
                diagnostics = diagnostics,
            )
            FastPushWakeKind.FastMessage -> {
                // The same database handle backs message storage, the delivered-receipt callback
                // and the invite preparer and enqueuer. The preparer and enqueuer are built here
                // from this handle rather than taken from the arguments.
                val database = context.alnemexDatabase()
                ingestMessageWake(
                wake = wake,
                context = context,
                database = database,
                diagnostics = diagnostics,
                sendDeliveredReceipt = { stored, expectedAuthority ->
                    acknowledgeInboundFastMessageStored(context, database, stored, expectedAuthority)
                },
                acceptInvite = acceptInvite,
                prepareLiveAcceptedInviteResponse = fastLiveAcceptedResponsePreparer(context, database),
                enqueueContactInviteControl = fastContactInviteControlEnqueuer(context, database),
                encryptCapabilityPayloadWithAuthorizedVault = encryptCapabilityPayloadWithAuthorizedVault,
                requireCapabilityStrictP256Signatures = requireCapabilityStrictP256Signatures,
            )
            }
            FastPushWakeKind.FastReceipt -> {
                val database = context.alnemexDatabase()
                ingestReceiptWake(
                wake = wake,
                diagnostics = diagnostics,
                database = database,
            )
            }
        }
    }

    private suspend fun ingestReceiptWake(
        wake: FastPushWakePayload,
        diagnostics: DiagnosticLogRepository,
        database: AlneMexDatabase,
    ): FastPushWakeIngestResult {
        // The state is trimmed and lowercased with Locale.US, so " READ " matches Read and a
        // device locale cannot change the result.
        val state = when (wake.receiptState?.trim()?.lowercase(Locale.US)) {
            FastReceiptState.Delivered.wireValue -> FastReceiptState.Delivered
            FastReceiptState.Read.wireValue -> FastReceiptState.Read
            else -> {
                logFastWake(diagnostics, wake, "fast_receipt_ignored_invalid_state")
                // An unknown state returns accepted = true. The wake counts as handled, but
                // nothing is applied.
                return FastPushWakeIngestResult(accepted = true, reason = "invalid_receipt_state")
            }
        }
        // One clock reading is shared by the timestamp check and the orphan check, so both judge
        // the wake against the same instant.
        val now = System.currentTimeMillis()
        // A terminal timestamp decision ends the wake before any database lookup.
        FastReceiptTimestampPolicy.terminalDecision(wake, now)?.let { terminal ->
            logFastWake(diagnostics, wake, terminal.diagnosticEvent)
            return terminal.ingestResult()
        }

        val repository = FastMessageRepository(database)
        val localMessage = repository.getByFastMessageId(wake.fastMessageId)
        if (localMessage != null) {
            // A receipt for a stored message must pass the target check. On a mismatch it is
            // accepted and logged, and the message is left unchanged.
            if (!FastReceiptTargetPolicy.isAuthorized(wake, localMessage)) {
                logFastWake(diagnostics, wake, "fast_receipt_terminal_target_mismatch")
                return FastPushWakeIngestResult(accepted = true, reason = "receipt_target_mismatch")
            }
            // The receipt is applied with the sender's createdAtMillis, not the local clock.
            val changed = FastReceiptUseCase(repository).applyRemoteReceipt(
                fastMessageId = wake.fastMessageId,
                state = state,
                timestampMillis = wake.createdAtMillis,
            )
            val result = fastReceiptMutationIngestResult(state, changed)
            logFastWake(
                diagnostics = diagnostics,
                wake = wake,
                event = when {
                    // A negative count means the receipt is waiting on read authority, zero means
                    // it was already applied, and a positive count means rows changed.
                    changed < 0 -> "fast_receipt_retry_authority_${state.wireValue}"
                    changed > 0 -> "fast_receipt_applied_${state.wireValue}"
                    else -> "fast_receipt_already_applied_${state.wireValue}"
                },
            )
            return result
        }

        // With no local message, the orphan policy decides the outcome.
        val decision = FastOrphanReceiptPolicy.decision(wake, now)
        logFastWake(diagnostics, wake, decision.diagnosticEvent)
        return decision.ingestResult()
    }

    private fun fastLiveAcceptedResponsePreparer(
        context: Context,
        database: AlneMexDatabase,
    ): suspend (ConversationControlPayload) -> ContactInviteLiveAcceptedResponseProof {
        return liveAcceptedResponsePreparerLambda(database, context)
    }

    private fun fastContactInviteControlEnqueuer(
        context: Context,
        database: AlneMexDatabase,
    ): suspend (ConversationControlPayload) -> Unit {
        return contactInviteControlEnqueuerLambda(context, database)
    }

    /**
     * A failure to send the receipt is logged and not rethrown, so the stored message remains the
     * ingest result.
     */
    private suspend fun acknowledgeInboundFastMessageStored(
        context: Context,
        database: AlneMexDatabase,
        message: FastMessageEntity,
        expectedAuthority: FastObservedReadAuthority,
    ) {
        val repository = FastMessageRepository(database)
        runCatching {
            FastReceiptUseCase(
                localStore = repository,
                outbox = FastReceiptRetryOutbox(context.applicationContext),
            ).acknowledgeStored(message, expectedAuthority)
        }.onFailure { failure ->
            Log.w(TAG, "Failed to send Fast delivered receipt id=${message.fastMessageId}", failure)
        }
    }

    private suspend fun acknowledgeInboundFastMessageStored(
        context: Context,
        database: AlneMexDatabase,
        fastMessageId: String,
    ) {
        val repository = FastMessageRepository(database)
        // An id with no stored message returns without sending anything.
        val message = repository.getByFastMessageId(fastMessageId) ?: return
        runCatching {
            FastReceiptUseCase(
                localStore = repository,
                outbox = FastReceiptRetryOutbox(context.applicationContext),
            ).acknowledgeStored(message)
        }.onFailure { failure ->
            Log.w(TAG, "Failed to send Fast delivered receipt id=$fastMessageId", failure)
        }
    }

}
