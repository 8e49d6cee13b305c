/*
 * Settles a cancelled attachment recovery job as a Callable. If any stored item reached
 * PublishAttempted, it queues attempt reconciliation and returns true. Otherwise it seals the job
 * locally, storing each sealed manifest in manifestRef for the caller, and returns false. Both
 * paths unbind the job last.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref

internal class AttemptReconciliationTaskFirst(
    private val appContext: Context?,
    private val jobId: String,
    private val uploadIds: List<String>,
    private val manifestRef: Ref.ObjectRef<ChatAcceptedAttachmentRecoveryManifest>,
    private val store: ChatAcceptedAttachmentRecoveryStore,
    private val heldLock: ChatAcceptedAttachmentJobLock,
    private val session: ChatAcceptedAttachmentProgressSession
) : Callable<Boolean> {
    override fun call(): Boolean {
        // A stored item with an attempted publish hands the job to reconciliation
        // instead of sealing it locally.
        val shouldPreservePublicationReconciliation = runCatching {
            // A failed read counts the same as no attempted publish, so the job is then sealed
            // locally.
            store.read(jobId)
        }.getOrNull()?.items.orEmpty().any { item ->
            item.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted
        }
        if (shouldPreservePublicationReconciliation) {
            // A null appContext throws IllegalStateException here, before the worker is queued or
            // the job unbound.
            checkNotNull(appContext)
            ChatAcceptedAttachmentRecoveryWorker.enqueueAttemptReconciliation(
                appContext,
                jobId
            )
            ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, uploadIds)
            return true
        }
        manifestRef.element =
            sealCancelledRecovery(store, heldLock)
        // This publish runs before the context check.
        publishRecoveryCompletion(
            manifestRef.element,
            succeeded = false,
            statusMessage = null
        )
        checkNotNull(appContext)
        manifestRef.element = sealCompletionPublishedAndWakeVoiceDependencies(
            appContext,
            store,
            heldLock,
            manifestRef.element,
            uploadIds
        )
        // Progress entries are cleared only on the local path, not on the reconciliation path.
        session.removeAll()
        ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, uploadIds)
        return false
    }
}
