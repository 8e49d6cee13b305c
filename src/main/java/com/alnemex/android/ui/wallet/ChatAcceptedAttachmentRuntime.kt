/*
 * Holds process-wide state for accepted chat attachment uploads on one IO scope and hands most
 * calls to ChatAcceptedAttachmentRuntimeState. Cancelling hides the row at once, but cancels the
 * worker only after the cancellation has been persisted. Consuming a completion removes it from
 * memory, then acknowledges the recovery job on disk. Top-level helpers keep progress from moving
 * backwards within a phase, limit how often progress frames are emitted, and turn a batch run into
 * an outcome.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast

internal object ChatAcceptedAttachmentRuntime {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope's other
     * coroutines.
     */
    private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val state = ChatAcceptedAttachmentRuntimeState(processScope)
    /**
     * Holds the upload ids whose cancellation is still being persisted, so each id gets only one
     * persistence call at a time.
     */
    private val cancellationRequestsInFlight = ConcurrentHashMap.newKeySet<String>()
    val progress: StateFlow<Map<String, ChatAcceptedAttachmentProgressEntry>> = state.progress
    val completions: StateFlow<Map<String, ChatAcceptedAttachmentCompletion>> = state.completions
    val workerScope: CoroutineScope = processScope

    fun reserve(walletProvenance: ChatWalletProvenance, models: Collection<ChatUploadProgressModel>) {
        state.reserve(walletProvenance, models)
    }

    fun progressSession(walletProvenance: ChatWalletProvenance, uploadIds: Collection<String>): ChatAcceptedAttachmentProgressSession =
        state.progressSession(walletProvenance, uploadIds)

    fun launch(uploadIds: Collection<String>, block: suspend () -> Unit): Job =
        state.launch(uploadIds, block)

    fun cancel(uploadId: String): Boolean = cancel(uploadId) { }

    fun cancel(uploadId: String, onDurableFence: () -> Unit): Boolean {
        // Hide the row right away, but only cancel the worker once the cancellation has been persisted.
        state.hideForCancellation(uploadId)
        // A repeat call while persistence is running only hides the row again and returns true.
        if (!cancellationRequestsInFlight.add(uploadId)) {
            return true
        }
        processScope.launch {
            try {
                // If this returns false, neither onDurableFence nor state.cancel runs, so the
                // worker is not cancelled.
                if (ChatAcceptedAttachmentRecoveryCancellationRegistry.persistCancellationBeforeCancel(uploadId)) {
                    onDurableFence()
                    state.cancel(uploadId)
                }
            } finally {
                // The id is cleared even when persistence throws, so a later cancel for it can try
                // again.
                cancellationRequestsInFlight.remove(uploadId)
            }
        }
        return true
    }

    fun remove(uploadIds: Set<String>) {
        state.remove(uploadIds)
    }

    fun publishCompletion(completion: ChatAcceptedAttachmentCompletion) {
        state.publishCompletion(completion)
    }

    fun consumeCompletion(context: Context, batchId: String) {
        // If no completion is held for batchId, the method returns without touching the recovery
        // store.
        val completion = state.completion(batchId) ?: return
        // The completion is dropped from memory before the disk work, and runCatching swallows any
        // failure, so a failed acknowledgement leaves the manifest on disk.
        state.consumeCompletion(batchId)
        processScope.launch {
            runCatching {
                val uploadIds = completion.items.map(ChatAcceptedAttachmentCompletionItem::uploadId)
                // Keep the recovery manifest while any of this batch's voice intents are still pending.
                if (!ChatComposerAttachmentVoiceDependencyWorker.hasPendingForMediaUploadIds(context.applicationContext, uploadIds)) {
                    ChatAcceptedAttachmentRecoveryStore(context.applicationContext)
                        .acknowledgeCompletion(completion.recoveryJobId)
                }
            }
        }
    }

    /**
     * Clears only the in-memory entry and does not acknowledge the recovery store.
     */
    internal fun consumeCompletionInMemory(batchId: String) {
        state.consumeCompletion(batchId)
    }
}

/**
 * Within one phase, counters never shrink. For example, previous 500 bytes and candidate 400 give
 * 500, with the later timestamp, and a null compression fraction keeps the other value. With no
 * previous model or a changed phase, the candidate is returned as is.
 */
internal fun normalizeMonotoneProgress(
    previous: ChatUploadProgressModel?,
    candidate: ChatUploadProgressModel,
): ChatUploadProgressModel {
    if (previous == null || previous.phase != candidate.phase) {
        return candidate
    }
    return candidate.copy(
        updatedAtMillis = maxOf(previous.updatedAtMillis, candidate.updatedAtMillis),
        uploadedBytes = maxOf(previous.uploadedBytes, candidate.uploadedBytes),
        compressionProgressFraction = when {
            previous.compressionProgressFraction == null -> candidate.compressionProgressFraction
            candidate.compressionProgressFraction == null -> previous.compressionProgressFraction
            else -> maxOf(previous.compressionProgressFraction, candidate.compressionProgressFraction)
        },
    )
}

/**
 * A phase change, a terminal phase, a new error message or a boundary crossing always emits.
 * Otherwise time or a forward delta must reach its threshold. For example, with 100 ms and 0.05,
 * upload moving from 0.30 to 0.33 gives false after 40 ms and true after 120 ms.
 */
internal fun shouldEmitProgressFrame(
    published: ChatUploadProgressModel,
    candidate: ChatUploadProgressModel,
    elapsedMillis: Long,
    minimumFrameIntervalMillis: Long,
    minimumProgressDelta: Float,
): Boolean {
    if (candidate.phase != published.phase) return true
    if (
        candidate.phase == ChatUploadPhase.Completed ||
        candidate.phase == ChatUploadPhase.Failed ||
        candidate.errorMessage != published.errorMessage
    ) {
        return true
    }
    if (crossedProgressBoundary(published, candidate)) {
        return true
    }
    val compressionDelta = (
        (candidate.compressionProgressFraction ?: 0f) -
            (published.compressionProgressFraction ?: 0f)
        ).coerceAtLeast(0f)
    val uploadDelta = (candidate.progressFraction - published.progressFraction).coerceAtLeast(0f)
    return elapsedMillis >= minimumFrameIntervalMillis ||
        compressionDelta >= minimumProgressDelta ||
        uploadDelta >= minimumProgressDelta
}

private fun crossedProgressBoundary(
    published: ChatUploadProgressModel,
    candidate: ChatUploadProgressModel,
): Boolean {
    val publishedCompressionFraction = published.compressionProgressFraction
    val candidateCompressionFraction = candidate.compressionProgressFraction
    if (
        candidateCompressionFraction != null &&
        (candidateCompressionFraction <= 0f || candidateCompressionFraction >= 1f) &&
        candidateCompressionFraction != publishedCompressionFraction
    ) {
        return true
    }

    // 0 = nothing uploaded, 1 = fully uploaded, -1 = somewhere in between
    fun uploadBoundary(progress: ChatUploadProgressModel): Int = when {
        progress.uploadedBytes <= 0L -> 0
        progress.totalBytes > 0L && progress.uploadedBytes >= progress.totalBytes -> 1
        else -> -1
    }
    val candidateBoundary = uploadBoundary(candidate)
    val publishedBoundary = uploadBoundary(published)
    // Only reaching 0 or 1 counts. For example, a candidate at 100 of 100 bytes after a published
    // 50 gives 1 against -1, which is true. If totalBytes is 0 or less, 1 is never reached.
    return candidateBoundary >= 0 && candidateBoundary != publishedBoundary
}

private const val maxRetainedAcceptedAttachmentCompletions = 32

/**
 * The callback passed to block sets the flag that every outcome reports as captionReplyConsumed. A
 * CancellationException goes to onCancelled and is returned in the outcome instead of being
 * rethrown.
 */
suspend fun runChatAcceptedAttachmentBatch(
    onCancelled: () -> Unit,
    onFailed: (Throwable) -> Unit,
    block: suspend (() -> Unit) -> Boolean,
): ChatAcceptedAttachmentBatchOutcome {
    var cancellationAccepted = false
    return try {
        ChatAcceptedAttachmentBatchOutcome(
            allItemsSent = block { cancellationAccepted = true },
            captionReplyConsumed = cancellationAccepted,
            cancellation = null,
        )
    } catch (cancelled: CancellationException) {
        onCancelled()
        ChatAcceptedAttachmentBatchOutcome(
            allItemsSent = false,
            captionReplyConsumed = cancellationAccepted,
            cancellation = cancelled,
        )
    } catch (throwable: Throwable) {
        onFailed(throwable)
        ChatAcceptedAttachmentBatchOutcome(
            allItemsSent = false,
            captionReplyConsumed = cancellationAccepted,
            cancellation = null,
        )
    }
}
