/*
 * Keeps recovery work during chat opening from repeating, and keeps it from crashing the screen.
 * Each helper first claims a slot in ChatOpenPreparationLedger, keyed by conversation, generation
 * and operation. A non-fatal failure completes the slot and logs a sanitized warning. Cancellation
 * or an Error instead releases the slot and propagates. Preparation failures yield a fallback only
 * while the request's generation is still the selected one.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.DiagnosticLogSanitizer
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

/**
 * Ordinary exceptions are returned so callers can degrade; cancellation and any Throwable that is
 * not an Exception, such as an Error, are rethrown unchanged.
 */
internal fun chatOpenNonFatalExceptionOrThrow(throwable: Throwable): Exception {
    if (throwable is CancellationException) throw throwable
    if (throwable !is Exception) throw throwable
    return throwable
}

internal suspend fun runBoundedChatOpenRecoveryAttempt(
    conversationId: String,
    generation: Long,
    operation: ChatOpenRecoveryOperation,
    diagnosticLogRepository: DiagnosticLogRepository,
    block: suspend () -> Unit
): ChatOpenRecoveryAttemptOutcome {
    // When the ledger refuses the claim for this conversation, generation and operation, the block
    // is not run at all.
    if (!ChatOpenPreparationLedger.claimRecoveryAttempt(conversationId, generation, operation)) {
        return ChatOpenRecoveryAttemptOutcome.AlreadyAttempted
    }
    // runCatching catches cancellation too; it is sorted out below, and completion is recorded
    // here only after the block returns normally.
    val failure = runCatching {
        block()
        ChatOpenPreparationLedger.completeRecoveryAttempt(conversationId, generation, operation)
    }.exceptionOrNull() ?: return ChatOpenRecoveryAttemptOutcome.Succeeded
    try {
        chatOpenNonFatalExceptionOrThrow(failure)
    } catch (fatal: Throwable) {
        // Fatal failures hand the attempt back so it can be claimed again.
        ChatOpenPreparationLedger.releaseRecoveryAttempt(conversationId, generation, operation)
        throw fatal
    }
    // A non-fatal failure completes the slot rather than releasing it, unlike the fatal path
    // above.
    ChatOpenPreparationLedger.completeRecoveryAttempt(conversationId, generation, operation)
    logSanitizedChatOpenFailure(
        diagnosticLogRepository = diagnosticLogRepository,
        event = operation.diagnosticEvent,
        stage = operation.diagnosticValue,
        throwable = failure
    )
    return ChatOpenRecoveryAttemptOutcome.Degraded
}

internal suspend fun collectSelectedConversationMessagesSafely(
    conversationId: String,
    generation: Long,
    messageRepository: MessageRepository,
    initialResult: ChatOpenMessageLoadResult,
    diagnosticLogRepository: DiagnosticLogRepository,
    includeFullHistory: Boolean = false,
    onResult: (ChatOpenMessageLoadResult) -> Unit
) {
    val operation = ChatOpenRecoveryOperation.MessageFlow
    // A refused claim returns without ever calling onResult.
    if (!ChatOpenPreparationLedger.claimRecoveryAttempt(conversationId, generation, operation)) return
    var latestMessageLoadResult = initialResult
    val failure = runCatching {
        val flow = if (includeFullHistory) {
            messageRepository.observeMessages(conversationId)
        } else {
            messageRepository.observeRecentMessages(
                conversationId,
                180
            )
        }
        // Each emission replaces the remembered result, so a later failure can still show what was
        // loaded.
        flow.collect { messages ->
            latestMessageLoadResult = ChatOpenMessageLoadResult.loaded(messages)
            onResult(latestMessageLoadResult)
        }
        // Reached only if the flow completes; a cancelled collection is caught by runCatching and
        // then releases the slot below.
        ChatOpenPreparationLedger.completeRecoveryAttempt(conversationId, generation, operation)
    }.exceptionOrNull() ?: return
    try {
        chatOpenNonFatalExceptionOrThrow(failure)
    } catch (fatal: Throwable) {
        // Fatal failures hand the attempt back so it can be claimed again.
        ChatOpenPreparationLedger.releaseRecoveryAttempt(conversationId, generation, operation)
        throw fatal
    }
    // Example: a flow that emitted 40 messages and then threw yields unavailable with those 40,
    // while a failure before any emission falls back to initialResult's messages.
    onResult(
        ChatOpenMessageLoadResult.unavailable(
            if (latestMessageLoadResult.messagesLoadedSuccessfully) {
                latestMessageLoadResult.messages
            } else {
                initialResult.messages
            }
        )
    )
    ChatOpenPreparationLedger.completeRecoveryAttempt(conversationId, generation, operation)
    logSanitizedChatOpenFailure(
        diagnosticLogRepository = diagnosticLogRepository,
        event = operation.diagnosticEvent,
        stage = operation.diagnosticValue,
        throwable = failure
    )
}

internal suspend fun logChatOpenRecoveryFailureOnce(
    conversationId: String,
    generation: Long,
    operation: ChatOpenRecoveryOperation,
    diagnosticLogRepository: DiagnosticLogRepository,
    throwable: Throwable
) {
    // Fatal throwables are rethrown before claiming, so they never take the slot.
    chatOpenNonFatalExceptionOrThrow(throwable)
    if (!ChatOpenPreparationLedger.claimRecoveryAttempt(conversationId, generation, operation)) return
    try {
        logSanitizedChatOpenFailure(
            diagnosticLogRepository = diagnosticLogRepository,
            event = operation.diagnosticEvent,
            stage = operation.diagnosticValue,
            throwable = throwable
        )
        ChatOpenPreparationLedger.completeRecoveryAttempt(conversationId, generation, operation)
    } catch (cancel: CancellationException) {
        ChatOpenPreparationLedger.releaseRecoveryAttempt(conversationId, generation, operation)
        throw cancel
    } catch (failure: Throwable) {
        ChatOpenPreparationLedger.releaseRecoveryAttempt(conversationId, generation, operation)
        throw failure
    }
}

internal suspend fun resolveAndLogChatOpenPreparationFailure(
    throwable: Throwable,
    stage: ChatOpenPreparationStage,
    requestGeneration: Long,
    selectionGeneration: AtomicLong,
    messageLoadResult: ChatOpenMessageLoadResult,
    previouslyPreparedMessages: List<MessageEntity>,
    jumpToMessageId: Long?,
    diagnosticLogRepository: DiagnosticLogRepository
): ChatOpenPreparationFallback? {
    // The policy sees the generation current at failure time; a null result means no fallback, and
    // nothing is logged.
    val fallback = ChatOpenPreparationFailurePolicy.resolve(
        throwable,
        requestGeneration,
        selectionGeneration.get(),
        messageLoadResult,
        previouslyPreparedMessages,
        jumpToMessageId
    ) ?: return null
    logSanitizedChatOpenFailure(
        diagnosticLogRepository = diagnosticLogRepository,
        event = "conversation_open_preparation_failed",
        stage = stage.diagnosticValue,
        throwable = throwable
    )
    // The generation is read again after the suspending log write. Example: with request 5, a
    // selection still at 5 returns the fallback, but a newer selection that moved it to 6
    // meanwhile returns null.
    return fallback.takeIf { requestGeneration == selectionGeneration.get() }
}

private suspend fun logSanitizedChatOpenFailure(
    diagnosticLogRepository: DiagnosticLogRepository,
    event: String,
    stage: String,
    throwable: Throwable
) {
    chatOpenNonFatalExceptionOrThrow(throwable)
    // Only the exception's class simple name, passed through the sanitizer, reaches the log; the
    // message and stack trace are never written.
    val errorCode = DiagnosticLogSanitizer.token(
        throwable.javaClass.simpleName,
        "Exception"
    )
    // A failing log write must not break chat opening, so non-fatal errors are dropped and only
    // cancellation or Errors propagate.
    runCatching {
        diagnosticLogRepository.log(
            level = "WARN",
            category = "chat",
            event = event,
            details = "stage=$stage; exception=$errorCode"
        )
    }.onFailure { logFailure ->
        chatOpenNonFatalExceptionOrThrow(logFailure)
    }
}
