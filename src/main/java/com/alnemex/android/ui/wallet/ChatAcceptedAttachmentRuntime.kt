package com.alnemex.android.ui.wallet

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal object ChatAcceptedAttachmentRuntime {
    /**
     * SupervisorJob keeps one failed child from cancelling the other work launched in this scope.
     */
    private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val state = ChatAcceptedAttachmentRuntimeState(processScope)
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
        // A repeat cancel while persistence is still pending only re-hides the row, and no second
        // request starts.
        if (!cancellationRequestsInFlight.add(uploadId)) {
            return true
        }
        processScope.launch {
            try {
                // If persisting reports false, the worker is left running. onDurableFence runs
                // before the in-memory cancel.
                if (ChatAcceptedAttachmentRecoveryCancellationRegistry.persistCancellationBeforeCancel(uploadId)) {
                    onDurableFence()
                    state.cancel(uploadId)
                }
            } finally {
                // Released even when persistence throws, so a later cancel can retry.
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
        val completion = state.completion(batchId) ?: return
        // Dropped from memory first. The store acknowledgement runs later, and any failure is
        // swallowed by runCatching, leaving the manifest in place.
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
     * Leaves the recovery store untouched.
     */
    internal fun consumeCompletionInMemory(batchId: String) {
        state.consumeCompletion(batchId)
    }
}
