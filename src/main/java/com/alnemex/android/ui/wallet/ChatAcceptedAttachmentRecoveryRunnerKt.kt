package com.alnemex.android.ui.wallet

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Runs a persisted accepted-attachment job: reads the job manifest under the job lock, stages,
// prepares and sends the accepted attachments, publishes completion or failure, and reconciles
// after cancellation.
internal suspend fun runPersistedChatAcceptedAttachmentRecovery(
    context: Context,
    jobId: String,
    onSourceReady: (() -> Unit)? = null,
    providedDependencies: ChatAcceptedAttachmentRecoveryDependencies? = null
): ChatAcceptedAttachmentRecoveryRunResult = withContext(Dispatchers.IO) {
    val appContext = context.applicationContext
    // Failing to open the store is treated as transient and reported as Retryable, whereas a
    // failed read reports Failed.
    val store = try {
        ChatAcceptedAttachmentRecoveryStore(appContext)
    } catch (error: Throwable) {
        return@withContext ChatAcceptedAttachmentRecoveryRunResult.Retryable(recoveryFailureClass(error))
    }
    // A null read means no manifest exists for this job and yields Missing.
    var manifest = try {
        store.read(jobId)
    } catch (error: Throwable) {
        return@withContext ChatAcceptedAttachmentRecoveryRunResult.Failed(recoveryFailureClass(error))
    } ?: return@withContext ChatAcceptedAttachmentRecoveryRunResult.Missing
    // tryJobLock does not wait: a null lock means another run holds the job, reported as LockBusy
    // without touching the manifest.
    val lock = store.tryJobLock(jobId)
        ?: return@withContext ChatAcceptedAttachmentRecoveryRunResult.LockBusy

    lock.use {
        // Read again under the lock so the run works on the latest persisted state.
        manifest = try {
            store.read(jobId)
        } catch (error: Throwable) {
            return@withContext ChatAcceptedAttachmentRecoveryRunResult.Failed(recoveryFailureClass(error))
        } ?: return@withContext ChatAcceptedAttachmentRecoveryRunResult.Missing
        val dependencies = providedDependencies ?: recoveryDependencies(appContext)
        // Ownership is checked after the locked re-read, so it reflects the manifest this run will
        // modify.
        if (!recoveryOwnerIsCurrent(dependencies, manifest)) {
            return@withContext ChatAcceptedAttachmentRecoveryRunResult.WrongOwner
        }
        // The upload ids are captured once; every later unbind and progress call uses this list
        // even after the manifest is replaced.
        val trackedUploadIds = manifest.items.map { it.uploadId }
        ChatAcceptedAttachmentRecoveryCancellationRegistry.bind(
            context = appContext,
            jobId = jobId,
            uploadIds = trackedUploadIds
        )
        manifest = hydrateRecoveryVisualDimensions(
            context = appContext,
            store = store,
            lock = lock,
            manifest = manifest
        )
        reserveRecoveryProgress(appContext, store, manifest)
        val liveProgress = ChatAcceptedAttachmentRuntime.progressSession(
            provenance = manifest.walletProvenance,
            uploadIds = trackedUploadIds
        )
        // An already terminal manifest is not staged or sent again; completion is published and
        // sealed once more and the result comes from the stored checkpoints.
        if (manifest.isTerminal) {
            publishRecoveryCompletion(
                manifest = manifest,
                succeeded = manifest.isDurable,
                statusMessage = terminalRecoveryStatusMessage(manifest)
            )
            manifest = sealCompletionPublishedAndWakeVoiceDependencies(
                context = appContext,
                store = store,
                lock = lock,
                manifest = manifest,
                uploadIds = trackedUploadIds
            )
            liveProgress.removeAll()
            ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, trackedUploadIds)
            // A non-durable result is Cancelled only when every item is Cancelled, which all()
            // also reports for an empty item list; otherwise Failed with the first recorded
            // failure class or the default name.
            return@withContext if (manifest.isDurable) {
                ChatAcceptedAttachmentRecoveryRunResult.Completed
            } else if (manifest.items.all { it.checkpoint == ChatAcceptedAttachmentCheckpoint.Cancelled }) {
                ChatAcceptedAttachmentRecoveryRunResult.Cancelled
            } else {
                ChatAcceptedAttachmentRecoveryRunResult.Failed(
                    manifest.items.firstNotNullOfOrNull { it.lastFailureClass } ?: "AcceptedAttachmentFailed"
                )
            }
        }
        val cancellationRequested = store.isCancellationRequested(jobId)
        // publishAttempted can only be true when cancellation was requested; a normal run leaves
        // it false and runs every step.
        val publishAttempted = cancellationRequested &&
            manifest.items.any { it.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted }
        // With nothing yet handed to publishing, cancellation is sealed at once and reported as
        // Cancelled.
        if (cancellationRequested && !publishAttempted) {
            manifest = sealCancelledRecovery(store, lock)
            publishRecoveryCompletion(
                manifest = manifest,
                succeeded = false,
                statusMessage = null
            )
            manifest = sealCompletionPublishedAndWakeVoiceDependencies(
                context = appContext,
                store = store,
                lock = lock,
                manifest = manifest,
                uploadIds = trackedUploadIds
            )
            liveProgress.removeAll()
            ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, trackedUploadIds)
            return@withContext ChatAcceptedAttachmentRecoveryRunResult.Cancelled
        }
        if (publishAttempted) {
            // Cancellation arrived after publishing began: cancel the unpublished items and let
            // the send step reconcile the rest.
            manifest = store.update(lock) { current ->
                current.copy(
                    items = current.items.map { item ->
                        if (item.checkpoint != ChatAcceptedAttachmentCheckpoint.PublishAttempted &&
                            !item.checkpoint.isTerminal
                        ) {
                            item.copy(checkpoint = ChatAcceptedAttachmentCheckpoint.Cancelled)
                        } else {
                            item
                        }
                    }
                )
            }
        }

        // Settles a cancelled run outside of coroutine cancellation.
        suspend fun attemptReconciliationDeferred(): ChatAcceptedAttachmentRecoveryRunResult {
            // NonCancellable lets the reads, store writes and unbind finish even though the
            // surrounding coroutine may already be cancelled.
            val reconciliationRequired = withContext(NonCancellable) {
                // If the store cannot be read, the manifest held in memory is used instead.
                val latest = runCatching { store.read(jobId) }.getOrNull()
                if (latest != null) {
                    manifest = latest
                }
                val required = manifest.items.any {
                    it.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted
                }
                // With no item at PublishAttempted the job is sealed as Cancelled now; otherwise
                // the publish outcome is unknown, so Retryable is returned and a later run
                // reconciles it.
                if (!required) {
                    manifest = sealCancelledRecovery(store, lock)
                    publishRecoveryCompletion(
                        manifest = manifest,
                        succeeded = false,
                        statusMessage = null
                    )
                    manifest = sealCompletionPublishedAndWakeVoiceDependencies(
                        context = appContext,
                        store = store,
                        lock = lock,
                        manifest = manifest,
                        uploadIds = trackedUploadIds
                    )
                    liveProgress.removeAll()
                }
                ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, trackedUploadIds)
                required
            }
            return if (reconciliationRequired) {
                ChatAcceptedAttachmentRecoveryRunResult.Retryable("AttemptReconciliationRequired")
            } else {
                ChatAcceptedAttachmentRecoveryRunResult.Cancelled
            }
        }

        try {
            // When reconciling, staging and preparation are skipped and only the send step runs,
            // on the items left at PublishAttempted.
            if (!publishAttempted) {
                manifest = stageAcceptedAttachmentSources(
                    context = appContext,
                    store = store,
                    lock = lock,
                    dependencies = dependencies,
                    manifest = manifest
                )
                if (onSourceReady != null) {
                    // The callback runs on the main thread once sources are staged, before file
                    // preparation starts.
                    withContext(Dispatchers.Main.immediate) { onSourceReady() }
                }
                manifest = prepareAcceptedAttachmentFiles(
                    context = appContext,
                    store = store,
                    lock = lock,
                    dependencies = dependencies,
                    manifest = manifest,
                    progress = liveProgress
                )
            }
            manifest = sendAcceptedAttachmentFiles(
                context = appContext,
                store = store,
                lock = lock,
                dependencies = dependencies,
                manifest = manifest,
                progress = liveProgress
            )
            if (!publishAttempted) {
                // A failed check throws IllegalStateException, which the generic catch below turns
                // into a failure result.
                check(manifest.isDurable) { "accepted_attachment_not_durable" }
                publishRecoveryCompletion(
                    manifest = manifest,
                    succeeded = true,
                    statusMessage = null
                )
                manifest = sealCompletionPublishedAndWakeVoiceDependencies(
                    context = appContext,
                    store = store,
                    lock = lock,
                    manifest = manifest,
                    uploadIds = trackedUploadIds
                )
                // On success live progress keeps the completed handoffs instead of being cleared.
                liveProgress.retainCompletedHandoffs()
                ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, trackedUploadIds)
                ChatAcceptedAttachmentRecoveryRunResult.Completed
            } else {
                // After reconciliation every item must be terminal; the result is Completed only
                // if the manifest ended durable.
                check(manifest.isTerminal) { "accepted_attachment_cancel_reconciliation_incomplete" }
                publishRecoveryCompletion(
                    manifest = manifest,
                    succeeded = manifest.isDurable,
                    statusMessage = terminalRecoveryStatusMessage(manifest)
                )
                manifest = sealCompletionPublishedAndWakeVoiceDependencies(
                    context = appContext,
                    store = store,
                    lock = lock,
                    manifest = manifest,
                    uploadIds = trackedUploadIds
                )
                if (manifest.isDurable) {
                    liveProgress.retainCompletedHandoffs()
                } else {
                    liveProgress.removeAll()
                }
                ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, trackedUploadIds)
                if (manifest.isDurable) {
                    ChatAcceptedAttachmentRecoveryRunResult.Completed
                } else {
                    ChatAcceptedAttachmentRecoveryRunResult.Cancelled
                }
            }
        } catch (error: CancellationException) {
            // CancellationException must be caught before Throwable. Cancellation not registered
            // as explicit is rethrown so ordinary coroutine cancellation propagates; the lock is
            // still released by use.
            if (!ChatAcceptedAttachmentRecoveryCancellationRegistry.isExplicitlyCancelled(jobId)) {
                throw error
            }
            attemptReconciliationDeferred()
        } catch (_: ChatAcceptedAttachmentCancellationRequestedException) {
            attemptReconciliationDeferred()
        } catch (_: ChatAcceptedAttachmentWrongOwnerException) {
            // Lost ownership leaves the manifest untouched and only releases the cancellation
            // binding.
            ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, trackedUploadIds)
            ChatAcceptedAttachmentRecoveryRunResult.WrongOwner
        } catch (error: Throwable) {
            val failureClass = recoveryFailureClass(error)
            // Re-read so the decision sees checkpoints persisted by the failing step; the
            // in-memory manifest is kept if the read fails.
            manifest = runCatching { store.read(jobId) }.getOrNull() ?: manifest
            val attemptedPublish = manifest.items.any {
                it.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted
            }
            // Once publishing was attempted only an explicit rejection ends the job for good.
            val terminal = isTerminalAcceptedAttachmentRecoveryFailure(error) &&
                (!attemptedPublish || error is FastAttachmentExplicitRejectionException)
            // A failed store write is ignored so a result is still returned, with the manifest
            // left at the re-read state.
            runCatching {
                manifest = store.update(lock) { current ->
                    current.copy(
                        items = current.items.map { item ->
                            if (!item.checkpoint.isTerminal) {
                                // Retryable failures keep each unfinished checkpoint and only
                                // record the failure class; terminal failures mark them Failed.
                                item.copy(
                                    checkpoint = if (terminal) {
                                        ChatAcceptedAttachmentCheckpoint.Failed
                                    } else {
                                        item.checkpoint
                                    },
                                    lastFailureClass = failureClass
                                )
                            } else {
                                item
                            }
                        }
                    )
                }
            }
            // These two exceptions signal a wait rather than a failure, so live progress is not
            // marked failed.
            if (error !is ChatAcceptedAttachmentAwaitingStableRetryException &&
                error !is ChatAcceptedAttachmentCameraFinalizePendingException
            ) {
                failRecoveryProgress(liveProgress)
            }
            // Completion is published only if the store write really left every item terminal; if
            // that write failed nothing is published, though Failed is still returned.
            if (terminal && manifest.isTerminal) {
                publishRecoveryCompletion(
                    manifest = manifest,
                    succeeded = false,
                    statusMessage = terminalRecoveryStatusMessage(manifest)
                )
                runCatching {
                    manifest = sealCompletionPublishedAndWakeVoiceDependencies(
                        context = appContext,
                        store = store,
                        lock = lock,
                        manifest = manifest,
                        uploadIds = trackedUploadIds
                    )
                }
                liveProgress.removeAll()
            }
            ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, trackedUploadIds)
            if (terminal) {
                ChatAcceptedAttachmentRecoveryRunResult.Failed(failureClass)
            } else {
                ChatAcceptedAttachmentRecoveryRunResult.Retryable(failureClass)
            }
        }
    }
}
