/*
 * Holds in-memory upload progress and recent batch completions as state flows, plus the coroutine
 * jobs doing each upload. Progress entries are keyed by upload id and tagged with the wallet
 * provenance that wrote them, which reserve and the completed-entry cleanup methods compare.
 * progressSession hands this runtime and a fixed id set to a session, and the internal methods act
 * only on a given id set. Each change goes through update on a new map, so collectors see whole
 * snapshots.
 */
package com.alnemex.android.ui.wallet

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatAcceptedAttachmentRuntimeState(
    private val workerScope: CoroutineScope,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val mutableProgress = MutableStateFlow<Map<String, ChatAcceptedAttachmentProgressEntry>>(emptyMap())
    /**
     * Keyed by batch id in insertion order, which publishCompletion relies on when trimming.
     */
    private val mutableCompletions = MutableStateFlow<Map<String, ChatAcceptedAttachmentCompletion>>(emptyMap())
    /**
     * Ids launched together share one Job, which lets cancel find the siblings of an id.
     */
    private val jobsByUploadId = ConcurrentHashMap<String, Job>()

    val progress = mutableProgress.asStateFlow()
    val completions = mutableCompletions.asStateFlow()

    fun reserve(
        walletProvenance: ChatWalletProvenance,
        models: Collection<ChatUploadProgressModel>,
    ) {
        // Empty input returns early without emitting a new map.
        if (models.isEmpty()) return
        mutableProgress.update { current ->
            current.toMutableMap().also { next ->
                models.forEach { model ->
                    // Reuse the earlier reservation only if it belongs to the same wallet.
                    val previous = next[model.uploadId]
                        ?.takeIf { it.walletProvenance == walletProvenance }
                        ?.model
                    // Incoming dimensions win and a same-wallet previous pair is the fallback, so
                    // a re-reservation without sizes keeps the old ones.
                    val visualMedia = chatVisualMediaDimensions(model.visualWidthPx, model.visualHeightPx)
                        ?: chatVisualMediaDimensions(previous?.visualWidthPx, previous?.visualHeightPx)
                    // createdAtMillis and previewBytes survive a same-wallet re-reservation.
                    // walletScopeId is always taken from the provenance address.
                    next[model.uploadId] = ChatAcceptedAttachmentProgressEntry(
                        walletProvenance = walletProvenance,
                        model = model.copy(
                            walletScopeId = walletProvenance.address,
                            createdAtMillis = previous?.createdAtMillis ?: model.createdAtMillis,
                            previewBytes = model.previewBytes ?: previous?.previewBytes,
                            visualWidthPx = visualMedia?.widthPx,
                            visualHeightPx = visualMedia?.heightPx,
                        ),
                    )
                }
            }
        }
    }

    fun progressSession(
        walletProvenance: ChatWalletProvenance,
        uploadIds: Collection<String>,
    ): ChatAcceptedAttachmentProgressSession =
        ChatAcceptedAttachmentProgressSession(
            runtime = this,
            walletProvenance = walletProvenance,
            uploadIds = uploadIds.toSet(),
            nowMillis = nowMillis,
        )

    fun launch(uploadIds: Collection<String>, block: suspend () -> Unit): Job {
        val owned = uploadIds.toSet()
        val job = workerScope.launch { block() }
        owned.forEach { jobsByUploadId[it] = job }
        // The two-argument remove only drops mappings still pointing at this job, so an id taken
        // over by a later launch keeps its new mapping.
        job.invokeOnCompletion { owned.forEach { jobsByUploadId.remove(it, job) } }
        return job
    }

    fun cancel(uploadId: String) {
        val job = jobsByUploadId[uploadId]
        // Without a job only this id goes; otherwise every id sharing the job does, e.g. with ids
        // a and b launched together, cancelling a removes both.
        val owned = if (job == null) setOf(uploadId) else {
            jobsByUploadId.filterValues { it === job }.keys.toSet()
        }
        // Job map entries are left for the completion handler registered in launch to clear.
        job?.cancel()
        remove(owned)
    }

    /**
     * Groups ids like cancel but leaves the job running; only progress entries disappear.
     */
    fun hideForCancellation(uploadId: String) {
        val job = jobsByUploadId[uploadId]
        val owned = if (job == null) setOf(uploadId) else jobsByUploadId.filterValues { it === job }.keys.toSet()
        remove(owned)
    }

    fun remove(uploadIds: Set<String>) {
        if (uploadIds.isEmpty()) return
        mutableProgress.update { it - uploadIds }
    }

    fun publishCompletion(completion: ChatAcceptedAttachmentCompletion) {
        // Removing the batch id first moves a republished batch to the end, so it counts as
        // newest; with 32 stored, a 33rd new batch drops the oldest.
        mutableCompletions.update { current ->
            // Keep only the 32 most recent completions.
            (current - completion.batchId + (completion.batchId to completion)).entries.toList()
                .takeLast(32)
                .associate { (batchId, value) -> batchId to value }
        }
    }

    fun consumeCompletion(batchId: String) {
        mutableCompletions.update { it - batchId }
    }

    internal fun completion(batchId: String): ChatAcceptedAttachmentCompletion? = mutableCompletions.value[batchId]

    internal fun snapshot(uploadIds: Set<String>): Map<String, ChatUploadProgressModel> =
        mutableProgress.value.filterKeys(uploadIds::contains).mapValues { it.value.model }

    internal fun replaceOwned(
        walletProvenance: ChatWalletProvenance,
        uploadIds: Set<String>,
        next: Map<String, ChatUploadProgressModel>,
    ) {
        // All owned ids are dropped first, so one missing from next is deleted; keys in next
        // outside uploadIds are ignored, and new entries take the given provenance.
        mutableProgress.update { current ->
            current - uploadIds + next.filterKeys(uploadIds::contains).mapValues { (_, value) ->
                ChatAcceptedAttachmentProgressEntry(value, walletProvenance)
            }
        }
    }

    internal fun removeCompletedOwned(
        walletProvenance: ChatWalletProvenance,
        uploadId: String,
        completionGeneration: Long,
    ) {
        mutableProgress.update { current ->
            val root = current[uploadId]
            // A missing, other-wallet or not-Completed root, or one whose updatedAtMillis differs
            // from completionGeneration, leaves the map as is, so a stale request cannot drop a
            // newer completion.
            if (root == null ||
                root.walletProvenance != walletProvenance ||
                root.model.phase != ChatUploadPhase.Completed ||
                root.model.updatedAtMillis != completionGeneration
            ) {
                return@update current
            }
            // The whole batch is dropped only once every distinct index in it has completed.
            val batch = current.values.filter {
                it.walletProvenance == walletProvenance && it.model.batchId == root.model.batchId
            }
            // Two entries sharing a batchIndex keep the whole batch, as does any entry not yet
            // Completed.
            if (batch.isEmpty() ||
                batch.map { it.model.batchIndex }.distinct().size != batch.size ||
                batch.any { it.model.phase != ChatUploadPhase.Completed }
            ) {
                return@update current
            }
            current - batch.mapTo(linkedSetOf()) { it.model.uploadId }
        }
    }

    internal fun retainCompletedOwned(
        walletProvenance: ChatWalletProvenance,
        uploadIds: Set<String>,
    ) {
        // Only owned same-wallet entries that are not Completed are dropped; everything else is
        // kept.
        mutableProgress.update { current ->
            current.filter { (key, entry) ->
                key !in uploadIds ||
                    entry.walletProvenance != walletProvenance ||
                    entry.model.phase == ChatUploadPhase.Completed
            }
        }
    }
}
