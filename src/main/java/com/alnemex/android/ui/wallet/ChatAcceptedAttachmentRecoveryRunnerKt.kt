/*
 * Runs a persisted accepted-attachment job to its end and sends each prepared file as a chat
 * message. The runner reads the job manifest and takes the job lock, then reads the manifest again
 * under the lock. It checks the owner, hydrates dimensions and reserves progress. After that it
 * either republishes an already terminal job, seals a cancelled one, or stages, prepares and sends
 * the files. sendAcceptedAttachmentFiles chooses the Fast, chain or group path for each item and
 * records checkpoints through store.update under the same lock, in the order RelayPayloadReady,
 * then PublishAttempted, then Durable. Every sealing helper returns a new manifest, which replaces
 * the local `manifest` or `current` variable. The live progress session's snapshot and replace
 * maps are shared by all send paths. The camera helpers at the end wait for a capture file to stop
 * changing.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import com.alnemex.android.chat.EnqueuedContextualChatPayload
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.fast.FastReferenceAttachment
import com.alnemex.android.fast.FastReferenceSendUseCase
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.chat.ProcessOwnedSendExpectedOwner
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.prepareTimelineLocalMediaPostimage
import com.alnemex.android.fast.FastSendResult
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind

// Runs a persisted accepted-attachment job: reads the job manifest under the job lock, stages,
// prepares and sends the accepted attachments, publishes completion or failure, and reconciles
// after cancellation.
internal suspend fun runPersistedChatAcceptedAttachmentRecovery(
    context: Context,
    jobId: String,
    onSourceReady: (() -> Unit)? = null,
    providedDependencies: ChatAcceptedAttachmentRecoveryDependencies? = null
): ChatAcceptedAttachmentRecoveryRunResult = withContext(Dispatchers.IO) {
    // The store, the cancellation registry and the sends all receive the application context
    // rather than the caller's context.
    val appContext = context.applicationContext
    // If the store cannot be opened, the run ends as Retryable. If the manifest cannot be read, it
    // ends as Failed. A null manifest ends it as Missing.
    val store = try {
        ChatAcceptedAttachmentRecoveryStore(appContext)
    } catch (error: Throwable) {
        return@withContext ChatAcceptedAttachmentRecoveryRunResult.Retryable(recoveryFailureClass(error))
    }
    var manifest = try {
        store.read(jobId)
    } catch (error: Throwable) {
        return@withContext ChatAcceptedAttachmentRecoveryRunResult.Failed(recoveryFailureClass(error))
    } ?: return@withContext ChatAcceptedAttachmentRecoveryRunResult.Missing
    // A null lock ends the run at once as LockBusy. The runner never waits for another holder.
    val lock = store.tryJobLock(jobId)
        ?: return@withContext ChatAcceptedAttachmentRecoveryRunResult.LockBusy

    // `use` ties the lock to this block, so it is released on every early return@withContext and
    // on every thrown error below.
    lock.use {
        // Read again under the lock so the run works on the latest persisted state.
        manifest = try {
            store.read(jobId)
        } catch (error: Throwable) {
            return@withContext ChatAcceptedAttachmentRecoveryRunResult.Failed(recoveryFailureClass(error))
        } ?: return@withContext ChatAcceptedAttachmentRecoveryRunResult.Missing
        // Injected dependencies take precedence. Otherwise they are built from the application
        // context.
        val dependencies = providedDependencies ?: recoveryDependencies(appContext)
        // The owner is checked before anything is bound or written, so a WrongOwner result here
        // leaves the registry and the manifest untouched.
        if (!recoveryOwnerIsCurrent(dependencies, manifest)) {
            return@withContext ChatAcceptedAttachmentRecoveryRunResult.WrongOwner
        }
        // Holds one upload id per item, in manifest order. The same list is passed to bind, to the
        // progress session, to every unbind and to the completion sealing, so these must stay in
        // step.
        val trackedUploadIds = manifest.items.map { it.uploadId }
        // From here on, every exit path that returns a result calls unbind with the same job id
        // and upload ids.
        ChatAcceptedAttachmentRecoveryCancellationRegistry.bind(
            context = appContext,
            jobId = jobId,
            uploadIds = trackedUploadIds
        )
        // The hydrated manifest replaces the local copy. Later steps must see the stored
        // dimensions, not the copy read before hydration.
        manifest = hydrateRecoveryVisualDimensions(
            context = appContext,
            store = store,
            lock = lock,
            manifest = manifest
        )
        // Progress rows are reserved before the live session is opened over the same upload ids.
        reserveRecoveryProgress(appContext, store, manifest)
        val liveProgress = ChatAcceptedAttachmentRuntime.progressSession(
            walletProvenance = manifest.walletProvenance,
            uploadIds = trackedUploadIds
        )
        // A terminal manifest is never sent again. Its completion is published and sealed, the
        // live rows are removed, and the result is derived from the item checkpoints.
        if (manifest.isTerminal) {
            publishRecoveryCompletion(
                manifest = manifest,
                succeeded = manifest.isDurable,
                statusMessage = manifest.terminalRecoveryStatusMessage()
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
            // Durable gives Completed. If every item is Cancelled the result is Cancelled.
            // Otherwise it is Failed with the first recorded failure class, for example items
            // [Cancelled, Failed with "X"] give Failed("X"). With no items, all is true, so a
            // non-durable empty manifest reports Cancelled.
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
        // This is the persisted cancellation flag, separate from coroutine cancellation.
        val cancellationRequested = store.isCancellationRequested(jobId)
        // publishAttempted can only be true when cancellation was requested. Without a request,
        // items sitting at PublishAttempted still go through staging and preparation below.
        val publishAttempted = cancellationRequested &&
            manifest.items.any { it.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted }
        // Cancellation that came before any publish attempt needs no reconciliation. The job is
        // sealed as cancelled and reported as failed with no status message.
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
                            // Example: [PublishAttempted, RelayPayloadReady, Durable] becomes
                            // [PublishAttempted, Cancelled, Durable]. Items that are already
                            // terminal and the pending attempt are kept as they are.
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
            // NonCancellable lets the re-read, the sealing writes and the completion publish
            // finish even when this coroutine is already being cancelled.
            val reconciliationRequired = withContext(NonCancellable) {
                // A failed re-read is ignored, and the manifest held in memory is used instead.
                val latest = runCatching { store.read(jobId) }.getOrNull()
                if (latest != null) {
                    manifest = latest
                }
                // Any item still at PublishAttempted has an unknown remote outcome. In that case
                // the job is not sealed, and the run returns
                // Retryable("AttemptReconciliationRequired") so a later run can reconcile it.
                val required = manifest.items.any {
                    it.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted
                }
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
                // The job is unbound in both outcomes, so a later run can bind the same job again.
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
            // In reconciliation mode the prepared files from the earlier run are reused, so
            // staging and preparation are skipped.
            if (!publishAttempted) {
                manifest = stageAcceptedAttachmentSources(
                    context = appContext,
                    store = store,
                    lock = lock,
                    dependencies = dependencies,
                    manifest = manifest
                )
                // The callback runs once, on the main thread, after the sources are staged and
                // before preparation starts.
                if (onSourceReady != null) {
                    withContext(Dispatchers.Main.immediate) { onSourceReady() }
                }
                manifest = prepareAcceptedAttachmentFiles(
                    context = appContext,
                    store = store,
                    lock = lock,
                    dependencies = dependencies,
                    manifest = manifest,
                    session = liveProgress
                )
            }
            // The send step runs in both modes. In reconciliation mode the items already marked
            // Cancelled are skipped.
            manifest = sendAcceptedAttachmentFiles(
                context = appContext,
                store = store,
                lock = lock,
                dependencies = dependencies,
                manifest = manifest,
                session = liveProgress
            )
            if (!publishAttempted) {
                // A failed check raises IllegalStateException, which the generic catch below
                // classifies through recoveryFailureClass.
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
                // On success the completed rows are kept for the hand-off to the final message
                // rows instead of being removed.
                liveProgress.retainCompletedHandoffs()
                ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, trackedUploadIds)
                ChatAcceptedAttachmentRecoveryRunResult.Completed
            } else {
                // Reconciliation must leave every item terminal. Durable means the pending attempt
                // actually landed, and then the job counts as Completed, not Cancelled.
                check(manifest.isTerminal) { "accepted_attachment_cancel_reconciliation_incomplete" }
                publishRecoveryCompletion(
                    manifest = manifest,
                    succeeded = manifest.isDurable,
                    statusMessage = manifest.terminalRecoveryStatusMessage()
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
            // Only cancellation recorded in the registry for this job is reconciled. Any other
            // coroutine cancellation is rethrown so it reaches the parent, and `use` still
            // releases the lock.
            if (!ChatAcceptedAttachmentRecoveryCancellationRegistry.isExplicitlyCancelled(jobId)) {
                throw error
            }
            attemptReconciliationDeferred()
        } catch (_: ChatAcceptedAttachmentCancellationRequestedException) {
            // A cancellation request raised as this exception goes through the same deferred
            // reconciliation as an explicit coroutine cancellation.
            attemptReconciliationDeferred()
        } catch (_: ChatAcceptedAttachmentWrongOwnerException) {
            // An owner change mid-run does not touch the manifest or the progress rows. The job is
            // only unbound.
            ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, trackedUploadIds)
            ChatAcceptedAttachmentRecoveryRunResult.WrongOwner
        } catch (error: Throwable) {
            // The failure class is worked out once and used for both the stored items and the
            // returned result.
            val failureClass = recoveryFailureClass(error)
            // The helpers may have moved checkpoints forward before the throw, so the stored
            // manifest is re-read. If the read fails, the in-memory manifest is kept.
            manifest = runCatching { store.read(jobId) }.getOrNull() ?: manifest
            val attemptedPublish = manifest.items.any {
                it.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted
            }
            // Once publishing was attempted only an explicit rejection ends the job for good.
            val terminal = isTerminalAcceptedAttachmentRecoveryFailure(error) &&
                (!attemptedPublish || error is FastAttachmentExplicitRejectionException)
            // A failed write is swallowed. The manifest then stays as re-read, is not terminal,
            // and no completion is published below.
            runCatching {
                manifest = store.update(lock) { current ->
                    current.copy(
                        items = current.items.map { item ->
                            if (!item.checkpoint.isTerminal) {
                                // Items that are not yet terminal get the failure class. They also
                                // become Failed when the failure is terminal; otherwise they keep
                                // their checkpoint so a retry resumes from it.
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
            // A locally queued Fast send and a pending camera finalize are waits, not faults, so
            // their progress rows are not marked failed.
            if (error !is ChatAcceptedAttachmentAwaitingStableRetryException &&
                error !is ChatAcceptedAttachmentCameraFinalizePendingException
            ) {
                failRecoveryProgress(liveProgress)
            }
            // The completion is published only when the failure is terminal and the update really
            // left every item terminal.
            if (terminal && manifest.isTerminal) {
                publishRecoveryCompletion(
                    manifest = manifest,
                    succeeded = false,
                    statusMessage = manifest.terminalRecoveryStatusMessage()
                )
                // A failed completion seal is swallowed, so it cannot replace the original failure
                // as the result.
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
            // The job is unbound whether the result is Failed or Retryable.
            ChatAcceptedAttachmentRecoveryCancellationRegistry.unbind(jobId, trackedUploadIds)
            if (terminal) {
                ChatAcceptedAttachmentRecoveryRunResult.Failed(failureClass)
            } else {
                ChatAcceptedAttachmentRecoveryRunResult.Retryable(failureClass)
            }
        }
    }
}

// Waits for a camera capture file to stop changing between observations.
internal suspend fun stableFinalizedChatCameraCapture(file: File): File? {
    // Observations are compared with ==. A file that disappears or becomes unreadable at any
    // observation ends the wait at once with null.
    var previous: RecoveryCameraCaptureFileObservation? = null
    var stableRepeats = 0
    // There are four observations, 400 ms apart. Two repeats in a row require three equal
    // consecutive observations, so the earliest success is on the third observation, after about
    // 800 ms. A change on the third observation leaves too few tries, and the function returns
    // null.
    for (attempt in 0 until 4) {
        val current = observeRecoveryCameraCaptureFile(file) ?: return null
        if (current == previous) {
            stableRepeats++
            if (stableRepeats >= 2) return file
        } else {
            stableRepeats = 0
        }
        previous = current
        // No delay follows the last observation, because nothing is compared after it.
        if (attempt < 3) {
            delay(400L)
        }
    }
    return null
}

// Reads a snapshot of the file's state, or null if the file is missing, empty or unreadable to its end.
private fun observeRecoveryCameraCaptureFile(file: File): RecoveryCameraCaptureFileObservation? {
    // A missing, non-regular or empty file has no stable state to observe.
    if (!file.isFile) return null
    val length = file.length()
    if (length <= 0L) return null
    // Reading the single last byte and finding the pointer at the recorded length shows the file
    // is readable to its end. Any I/O error counts as unreadable.
    val readable = runCatching {
        RandomAccessFile(file, "r").use { input ->
            input.seek(length - 1L)
            input.read() >= 0 && input.filePointer == length
        }
    }.getOrDefault(false)
    if (!readable) return null
    // The snapshot holds the size together with the modification time, so a rewrite that keeps the
    // same size can still change it.
    return RecoveryCameraCaptureFileObservation(sizeBytes = length, modifiedAtMillis = file.lastModified())
}

// Walks the accepted attachment items in index order, skips finished ones and pushes each
// remaining item through the direct fast, direct chain or group send path.
private suspend fun sendAcceptedAttachmentFiles(
    context: Context,
    store: ChatAcceptedAttachmentRecoveryStore,
    lock: ChatAcceptedAttachmentJobLock,
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    session: ChatAcceptedAttachmentProgressSession
): ChatAcceptedAttachmentRecoveryManifest {
    // `current` is reassigned after every seal, including seals inside the send callbacks, which
    // capture it by reference.
    var current = manifest
    // The loop runs over a sorted snapshot of the initial items. Only Durable and Cancelled are
    // skipped, so Failed items are sent again.
    current.items.sortedBy(ChatAcceptedAttachmentRecoveryItem::index).forEach { item ->
        if (
            item.checkpoint == ChatAcceptedAttachmentCheckpoint.Durable ||
            item.checkpoint == ChatAcceptedAttachmentCheckpoint.Cancelled
        ) {
            return@forEach
        }
        // The up-to-date item is looked up by position, which relies on each item's index matching
        // its place in the list.
        var latest = current.items[item.index]
        // An attempt that is already at PublishAttempted while cancellation is requested is
        // allowed past the may-continue checks so that it can be reconciled.
        val reconcilingCancelledAttempt =
            latest.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted &&
            store.isCancellationRequested(current.jobId)
        requireRecoveryMayContinue(
            store = store,
            dependencies = dependencies,
            manifest = current,
            allowPersistedCancellationForReconciliation = reconcilingCancelledAttempt
        )
        // If no local commitment exists for a pending attempt, it can be sealed as cancelled
        // without sending.
        if (
            reconcilingCancelledAttempt &&
            !attemptHasLocalCommitment(dependencies, current, latest)
        ) {
            current = sealUncommittedAttemptCancelled(store, lock, latest.index)
            return@forEach
        }
        if (
            latest.checkpoint == ChatAcceptedAttachmentCheckpoint.RelayPayloadReady &&
            current.route != ChatAcceptedAttachmentRoute.Group
        ) {
            // Non-group routes seal the publish attempt here; the group route seals it in its
            // publish callback.
            current = sealPublishAttempt(store, lock, current, latest.index)
            // The re-read picks up the PublishAttempted checkpoint that was just written.
            latest = current.items[item.index]
        }
        // Each prepared field must exist. A missing one raises IllegalStateException, which the
        // runner's generic catch handles.
        val preparedFile = store.jobFile(
            current.jobId,
            latest.preparedRelativePath ?: error("Required value was null.")
        )
        val preparedFileName = latest.preparedFileName ?: error("Required value was null.")
        val preparedMimeType = latest.preparedMimeType ?: error("Required value was null.")
        val preparedSizeBytes = latest.preparedSizeBytes ?: error("Required value was null.")
        // The file must still exist and match the recorded size. Otherwise an
        // IllegalArgumentException with "accepted_attachment_prepared_changed" is raised.
        require(preparedFile.isFile && preparedFile.length() == preparedSizeBytes) {
            "accepted_attachment_prepared_changed"
        }
        val selected = selectedAttachmentFromPreparedRecoveryFile(
            fileName = preparedFileName,
            mimeType = preparedMimeType,
            file = preparedFile,
            qualityTier = latest.qualityTier?.let(ChatMediaQualityTier.Companion::fromStorageValue)
        )
        // Only the item with index 0 carries the caption and the reply reference. In a three-item
        // batch, items 1 and 2 are sent bare.
        val isFirst = latest.index == 0
        val caption = ChatAttachmentCaptionSnapshot(current.captionDraft).caption.takeIf { isFirst }
        val reply = current.replySnapshot.takeIf { isFirst }
        val durableReference: String = when (current.route) {
            ChatAcceptedAttachmentRoute.DirectFast -> {
                val conversation = current.conversation ?: error("Required value was null.")
                // The wrapper pins the send before calling the three-argument
                // markFastMaterialized. That inner call resolves to another function, not to this
                // lambda. The same wrapper serves both the completion and the sender cache.
                val markFastMaterialized: suspend (String, String) -> Unit = { messageId, localPath ->
                    withPinnedAcceptedAttachmentSend(
                        store,
                        dependencies,
                        current,
                        reconcilingCancelledAttempt
                    ) { _, _ ->
                        markFastMaterialized(dependencies, messageId, localPath)
                    }
                }
                // The relay-payload callback seals RelayPayloadReady, and the before-publish
                // callback seals PublishAttempted. Both reassign `current`, which the when
                // branches below then read.
                when (val result = sendFastAttachmentFileAction(
                    ownerAddress = current.walletProvenance.address,
                    context = context,
                    conversation = conversation,
                    fileName = selected.fileName,
                    mimeType = selected.mimeType,
                    file = selected.localFile,
                    fileSizeBytes = selected.sizeBytes,
                    caption = caption,
                    previewJpegBytes = selected.previewBytes,
                    audioDurationSeconds = latest.voiceDurationMillis?.toDouble()?.div(1_000.0),
                    audioWaveformBars = latest.voiceWaveformBars,
                    qualityTier = selected.qualityTier,
                    replySnapshot = reply,
                    walletRepository = dependencies.walletRepository,
                    chatDao = dependencies.database,
                    scope = ChatAcceptedAttachmentRuntime.workerScope,
                    currentUploads = session::snapshot,
                    updateUploads = session::replace,
                    onMessageSent = { _, _, _, _, _, _, _ -> },
                    stableUploadId = latest.uploadId,
                    requireMayContinue = {
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                    },
                    recoveryReplay = true,
                    stableFastMessageId = latest.stableFastMessageId,
                    stableCreatedAtEpochMs = latest.stableCreatedAtMillis,
                    fallbackRelayPayload = latest.relayPayload,
                    onRelayPayloadReady = { relayPayload ->
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        current = sealRelayPayload(store, lock, current, latest.index, relayPayload)
                    },
                    beforePublish = {
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        current = sealPublishAttempt(store, lock, current, latest.index)
                    },
                    retainUploadHandoff = true,
                    removeCompletedHandoff = session::removeCompletedHandoff,
                    onFastMaterialized = markFastMaterialized
                )) {
                    is FastSendResult.RemoteDurable -> {
                        // The sender cache must succeed. A null result fails with
                        // "accepted_attachment_fast_cache_pending" before the item is sealed
                        // Durable.
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        checkNotNull(
                            cacheOutgoingFastAttachmentFile(
                                context = context,
                                database = dependencies.database,
                                fastMessageId = result.fastMessageId,
                                sourceFile = preparedFile,
                                markCachedFastAttachmentMaterialized = markFastMaterialized
                            )
                        ) { "accepted_attachment_fast_cache_pending" }
                        // The Fast message id becomes the item's durable reference.
                        result.fastMessageId
                    }
                    is FastSendResult.LocallyQueued ->
                        throw ChatAcceptedAttachmentAwaitingStableRetryException()
                    is FastSendResult.Rejected -> throw FastAttachmentExplicitRejectionException()
                }
            }
            ChatAcceptedAttachmentRoute.DirectChain -> {
                val conversation = current.conversation ?: error("Required value was null.")
                // This variable is set only inside the enqueue callback. It stays null if the
                // enqueue never ran.
                var durableChainReference: String? = null
                sendAttachmentFileAction(
                    ownerAddress = current.walletProvenance.address,
                    context = context,
                    conversation = conversation,
                    fileName = selected.fileName,
                    mimeType = selected.mimeType,
                    file = selected.localFile,
                    fileSizeBytes = selected.sizeBytes,
                    caption = caption,
                    previewJpegBytes = selected.previewBytes,
                    audioDurationSeconds = latest.voiceDurationMillis?.toDouble()?.div(1_000.0),
                    audioWaveformBars = latest.voiceWaveformBars,
                    qualityTier = selected.qualityTier,
                    replySnapshot = reply,
                    scope = ChatAcceptedAttachmentRuntime.workerScope,
                    currentUploads = session::snapshot,
                    updateUploads = session::replace,
                    onMessageSent = { _, _, _, _, _, _, _ -> },
                    onBubbleState = { _, _ -> },
                    enqueuePayload = { peerConversation, payload, postimage, onProgress ->
                        DirectChatPeerAuthorityRuntime.withPeerOperation(peerConversation.peerAddress) {
                            // The check and the publish-attempt seal run inside the peer
                            // operation, so PublishAttempted is written immediately before the
                            // chain enqueue.
                            requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                            if (
                                current.items[latest.index].checkpoint ==
                                ChatAcceptedAttachmentCheckpoint.RelayPayloadReady
                            ) {
                                current = sealPublishAttempt(store, lock, current, latest.index)
                            }
                            // The mutable boxes let withPinnedChainSend return an updated manifest
                            // and the durable reference. Both are copied back out right after the
                            // call.
                            val manifestRef = Ref.ObjectRef<ChatAcceptedAttachmentRecoveryManifest>().also { it.element = current }
                            val itemRef = Ref.ObjectRef<ChatAcceptedAttachmentRecoveryItem>().also { it.element = latest }
                            val referenceRef = Ref.ObjectRef<String?>()
                            val enqueued = withPinnedChainSend(
                                store,
                                dependencies,
                                manifestRef,
                                reconcilingCancelledAttempt,
                                itemRef,
                                lock,
                                peerConversation,
                                payload,
                                postimage,
                                onProgress,
                                referenceRef,
                                context
                            )
                            current = manifestRef.element
                            durableChainReference = referenceRef.element
                            enqueued
                        }
                    },
                    stableUploadId = latest.uploadId,
                    requireMayContinue = {
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                    },
                    recoveryReplay = true,
                    fallbackRelayPayload = latest.relayPayload,
                    onRelayPayloadReady = { relayPayload ->
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        current = sealRelayPayload(store, lock, current, latest.index, relayPayload)
                    },
                    retainUploadHandoff = true,
                    removeCompletedHandoff = session::removeCompletedHandoff
                )
                // If nothing set the chain reference, the run fails with IllegalStateException
                // instead of sealing an item with no reference.
                durableChainReference ?: error("Required value was null.")
            }
            ChatAcceptedAttachmentRoute.Group -> {
                val groupId = current.groupId ?: error("Required value was null.")
                // The cap applies only to images, audio and video. A 5 GiB video fails here, while
                // a 5 GiB document passes this check.
                require(
                    !isGroupUploadMediaMimeType(preparedMimeType, preparedFileName) ||
                        preparedSizeBytes <= groupMediaUploadMaxBytes(groupId)
                ) { "accepted_attachment_group_media_limit" }
                // A relay payload stored by an earlier run is reused, so a retry does not upload
                // again.
                val payload = latest.relayPayload ?: run {
                    requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                    val uploaded = AlneMexRelayMediaClient().uploadFileReferencePayloadFromFile(
                        preparedFileName,
                        preparedMimeType,
                        preparedFile,
                        preparedSizeBytes,
                        caption,
                        latest.voiceDurationMillis?.toDouble()?.div(1_000.0),
                        latest.voiceWaveformBars,
                        selected.qualityTier?.payloadValue
                    ) { event ->
                        updateUploadProgress(
                            latest.uploadId,
                            event.uploadedBytes,
                            event.totalBytes,
                            relayUploadPhaseToChatUploadPhase(event.phase),
                            null,
                            session::snapshot,
                            session::replace
                        )
                    }
                    requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                    // The reply reference is merged in before sealing, so a replay reuses the
                    // complete payload.
                    AlneMexChatPayload.withOutgoingReplyReference(uploaded, reply).also { relayPayload ->
                        current = sealRelayPayload(store, lock, current, latest.index, relayPayload)
                    }
                }
                requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                // A payload with no relay file id returns null from the cache step, and the run
                // then fails with "accepted_attachment_group_cache_pending".
                val cachedFile = checkNotNull(cacheOutgoingGroupAttachmentFile(context, payload, preparedFile)) {
                    "accepted_attachment_group_cache_pending"
                }
                val postimage = prepareTimelineLocalMediaPostimage(
                    payload,
                    selected.previewBytes,
                    cachedFile.absolutePath,
                    latest.visualWidthPx,
                    latest.visualHeightPx
                )
                val parsed = AlneMexChatPayload.parse(payload)
                // Images, videos, and files detected as PDF by MIME type, name or extension must
                // carry a visual postimage. A zip file, for example, does not need one.
                val needsVisualPostimage =
                    parsed.kind == AlneMexChatPayloadKind.Image ||
                        parsed.kind == AlneMexChatPayloadKind.Video ||
                        (parsed.kind == AlneMexChatPayloadKind.File &&
                            (parsed.mimeType?.contains("pdf", ignoreCase = true) == true ||
                                parsed.fileName?.endsWith(".pdf", ignoreCase = true) == true ||
                                parsed.fileExtension?.equals("pdf", ignoreCase = true) == true))
                if (needsVisualPostimage) {
                    checkNotNull(postimage) { "accepted_attachment_group_visual_postimage" }
                }
                // The live progress row provides the batch fields when it exists. Otherwise the
                // batch fields stored in the manifest are used.
                val uploadModel = session.snapshot()[latest.uploadId]
                // The hand-off is keyed by the stable group event id, so the completed upload row
                // can give way to the group message row.
                ChatMediaUploadHandoffRegistry.register(
                    current.walletProvenance.address,
                    "group:$groupId",
                    groupMediaUploadHandoffRowKey(latest.stableGroupEventId),
                    "upload_${latest.uploadId}",
                    latest.visualWidthPx,
                    latest.visualHeightPx,
                    selected.previewBytes,
                    chatUploadPreviewCacheKey(
                        latest.uploadId,
                        isChatVideoAttachment(preparedMimeType, preparedFileName)
                    ),
                    uploadModel?.batchId ?: latest.handoffBatchId,
                    if (uploadModel != null) uploadModel.batchIndex else latest.handoffBatchIndex,
                    if (uploadModel != null) uploadModel.batchSize else latest.handoffBatchSize
                )
                val groupMessagingUseCase = dependencies.groupMessagingUseCase ?: error("Required value was null.")
                // The first callback seals PublishAttempted right before the group publish and
                // checks that it holds. The second callback accepts only the stable event id and
                // seals the item Durable.
                groupMessagingUseCase.sendAcceptedAttachmentGroupPayload(
                    groupId,
                    current.walletProvenance.address,
                    payload,
                    latest.stableGroupEventId,
                    latest.stableCreatedAtMillis,
                    ProcessOwnedSendExpectedOwner(
                        current.owner.address,
                        current.owner.bindingHash,
                        current.owner.revision
                    ),
                    {
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        if (
                            current.items[latest.index].checkpoint ==
                            ChatAcceptedAttachmentCheckpoint.RelayPayloadReady
                        ) {
                            current = sealPublishAttempt(store, lock, current, latest.index)
                        }
                        check(
                            current.items[latest.index].checkpoint ==
                                ChatAcceptedAttachmentCheckpoint.PublishAttempted
                        ) { "accepted_attachment_group_publish_checkpoint" }
                    },
                    { eventId ->
                        check(eventId == latest.stableGroupEventId) { "accepted_attachment_group_commit_identity" }
                        requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
                        current = sealDurableAttachment(store, lock, latest.index, eventId, isFirst)
                    },
                    postimage
                )
                // The row is forced to full size and Completed, then scheduled for hand-off
                // cleanup.
                updateUploadProgress(
                    latest.uploadId,
                    preparedSizeBytes,
                    preparedSizeBytes,
                    ChatUploadPhase.Completed,
                    null,
                    session::snapshot,
                    session::replace
                )
                scheduleCompletedChatUploadHandoffCleanup(
                    ChatAcceptedAttachmentRuntime.workerScope,
                    latest.uploadId,
                    session::snapshot,
                    session::replace,
                    session::removeCompletedHandoff
                )
                latest.stableGroupEventId
            }
        }
        // The group commit callback may already have sealed Durable. This check avoids a second
        // seal.
        if (current.items[latest.index].checkpoint != ChatAcceptedAttachmentCheckpoint.Durable) {
            requireRecoveryMayContinue(store, dependencies, current, reconcilingCancelledAttempt)
            current = sealDurableAttachment(store, lock, latest.index, durableReference, isFirst)
        }
    }
    return current
}

// The prepared job file as the attachment to send, with its bounded preview.
private fun selectedAttachmentFromPreparedRecoveryFile(
    fileName: String,
    mimeType: String,
    file: File,
    qualityTier: ChatMediaQualityTier?,
): SelectedAttachment = SelectedAttachment(
    fileName = fileName,
    mimeType = mimeType,
    localFile = file,
    sizeBytes = file.length(),
    previewBytes = chatMediaPreviewBytesFromLocalFile(fileName, mimeType, file),
    qualityTier = qualityTier,
)

// Images, videos and audio count as group media; other files are plain documents.
private fun isGroupUploadMediaMimeType(mimeType: String, fileName: String): Boolean =
    mimeType.startsWith("image/", ignoreCase = true) ||
        mimeType.startsWith("audio/", ignoreCase = true) ||
        isChatVideoAttachment(mimeType, fileName)

// No group stores its own media cap, so every group takes the accepted-item ceiling of 4 GiB.
private fun groupMediaUploadMaxBytes(groupId: String): Long = 4L * 1024 * 1024 * 1024

// Copies the uploaded group attachment into the relay storage file its payload resolves to, so the
// sender's timeline opens it without a download. Null when the payload names no relay file.
private fun cacheOutgoingGroupAttachmentFile(context: Context, payload: String, preparedFile: File): File? {
    // A payload with a blank or missing file id has no relay file to fill, so the function returns
    // null.
    val parsed = AlneMexChatPayload.parse(payload)
    if (parsed.fileId.isNullOrBlank()) return null
    val target = AlneMexRelayMediaClient().localAttachmentFile(context, parsed)
    // The copy is skipped when the target already exists with the same length. Example: a 0-byte
    // target for a 10-byte prepared file is overwritten. The chain send path also uses this
    // function.
    if (!target.isFile || target.length() != preparedFile.length()) {
        target.parentFile?.mkdirs()
        preparedFile.copyTo(target, overwrite = true)
    }
    return target
}

// Called once a sent attachment is durable: conversation id, final message id, file name, mime
// type, size in bytes, caption and the replied-to transaction id.
internal typealias ChatAttachmentSentCallback =
    (String, String, String, String, Long, String?, String?) -> Unit

// Sends one prepared file as a Fast reference message: uploads it (or reuses the prepared relay
// payload of a replay), publishes under the stable ids, then hands the upload row off to the final
// message row and caches the file for the sender.
internal suspend fun sendFastAttachmentFileAction(
    ownerAddress: String,
    context: Context,
    conversation: ConversationEntity,
    fileName: String,
    mimeType: String,
    file: File,
    fileSizeBytes: Long,
    caption: String?,
    previewJpegBytes: ByteArray?,
    audioDurationSeconds: Double?,
    audioWaveformBars: List<Float>?,
    qualityTier: ChatMediaQualityTier?,
    replySnapshot: AlneMexReplyReferenceSnapshot?,
    walletRepository: WalletRepository,
    chatDao: AlneMexDatabase,
    scope: CoroutineScope,
    currentUploads: () -> Map<String, ChatUploadProgressModel>,
    updateUploads: (Map<String, ChatUploadProgressModel>) -> Unit,
    onMessageSent: ChatAttachmentSentCallback,
    stableUploadId: String,
    requireMayContinue: suspend () -> Unit,
    recoveryReplay: Boolean,
    stableFastMessageId: String?,
    stableCreatedAtEpochMs: Long?,
    fallbackRelayPayload: String?,
    onRelayPayloadReady: suspend (String) -> Unit,
    beforePublish: suspend () -> Unit,
    retainUploadHandoff: Boolean,
    removeCompletedHandoff: (String, Long) -> Unit,
    onFastMaterialized: suspend (String, String) -> Unit,
): FastSendResult {
    // A replay's row was reserved by its recovery job; a first send shows its own row.
    if (!recoveryReplay) reserveAttachmentSendProgress(ownerAddress, conversation, fileName, mimeType, previewJpegBytes, stableUploadId, currentUploads, updateUploads)
    // Before each wallet check the caller's may-continue check runs first. A missing stored wallet
    // or a different address, compared case-insensitively, throws a wallet mismatch.
    val validateWallet: suspend () -> Unit = {
        requireMayContinue()
        if (walletRepository.loadStoredWallet()?.address?.equals(ownerAddress, ignoreCase = true) != true) {
            throw ChatWalletProvenanceMismatchException()
        }
    }
    // The visual dimensions come from the file itself and are reused for the attachment and for
    // the completion.
    val hint = ChatAttachmentPreparationHint(mimeType = mimeType, fileName = fileName).withResolvedVisualDimensions(file)
    val dimensions = chatVisualMediaDimensions(hint.visualWidthPx, hint.visualHeightPx)
    // The use case calls onReferencePayloadReady and onBeforePublish, which lets the recovery
    // runner seal its checkpoints in order.
    val result = FastReferenceSendUseCase(walletRepository, chatDao).sendReferenceAttachment(
        conversation = conversation,
        attachment = FastReferenceAttachment(
            fileName = fileName,
            mimeType = mimeType,
            sourceFile = file,
            sizeBytes = fileSizeBytes,
            caption = caption,
            durationSeconds = audioDurationSeconds,
            waveformBars = audioWaveformBars,
            qualityTier = qualityTier?.payloadValue,
            replyReference = replySnapshot,
            previewBytes = previewJpegBytes,
            visualWidthPx = dimensions?.widthPx,
            visualHeightPx = dimensions?.heightPx,
        ),
        onAttachmentUploadProgress = { event ->
            updateUploadProgress(
                stableUploadId,
                event.uploadedBytes,
                event.totalBytes,
                relayUploadPhaseToChatUploadPhase(event.phase),
                null,
                currentUploads,
                updateUploads,
            )
        },
        validateWalletBeforeMutation = validateWallet,
        stableFastMessageId = stableFastMessageId,
        stableCreatedAtMillis = stableCreatedAtEpochMs,
        preparedReferencePayload = fallbackRelayPayload,
        onReferencePayloadReady = onRelayPayloadReady,
        onBeforePublish = beforePublish,
    )
    // Only a remote durable result runs the completion. Locally queued and rejected results are
    // returned to the caller unchanged.
    if (result is FastSendResult.RemoteDurable) {
        // Each diagnostic entry is written in its own launched coroutine, and any logging failure
        // is swallowed. The fifth logging argument is always replaced with null.
        val diagnostics = DiagnosticLogRepository(chatDao)
        // The completion object is built and then invoked at once. When there is no preview, it
        // gets an empty byte array.
        FastAttachmentCompletion(
            walletScopeId = ownerAddress,
            conversation = conversation,
            completed = result,
            uploadId = stableUploadId,
            visualDimensions = dimensions,
            stablePreviewBytes = previewJpegBytes ?: ByteArray(0),
            mimeType = mimeType,
            fileName = fileName,
            existingUpload = currentUploads()[stableUploadId],
            upload = ChatPreparedVideoUpload(fileName, mimeType, file, fileSizeBytes, null, qualityTier),
            getActiveUploadProgress = currentUploads,
            setActiveUploadProgress = updateUploads,
            logDiagnostic = { level, category, operation, peerAddress, _, messageId, detail ->
                scope.launch { runCatching { diagnostics.log(level, category, operation, peerAddress, null, messageId, detail) } }
            },
            scope = scope,
            removeCompletedHandoff = removeCompletedHandoff,
            onDurableSend = {
                onMessageSent(conversation.id, result.fastMessageId, fileName, mimeType, fileSizeBytes, caption, replySnapshot?.targetTxId)
            },
            validateWalletBeforeMutation = validateWallet,
            context = context,
            database = chatDao,
            markCachedFastAttachmentMaterialized = onFastMaterialized,
        )()
        // Without a retained hand-off the completed row leaves at once.
        if (!retainUploadHandoff) {
            currentUploads()[stableUploadId]?.let { removeCompletedHandoff(stableUploadId, it.updatedAtMillis) }
        }
    }
    // The result is returned whether or not the completion ran.
    return result
}

// Sends one prepared file as a chain (contextual) message: uploads it to the relay (or reuses the
// prepared payload of a replay), caches it for the sender, enqueues the payload through
// enqueuePayload and hands the upload row off to the local message row.
internal suspend fun sendAttachmentFileAction(
    ownerAddress: String,
    context: Context,
    conversation: ConversationEntity,
    fileName: String,
    mimeType: String,
    file: File,
    fileSizeBytes: Long,
    caption: String?,
    previewJpegBytes: ByteArray?,
    audioDurationSeconds: Double?,
    audioWaveformBars: List<Float>?,
    qualityTier: ChatMediaQualityTier?,
    replySnapshot: AlneMexReplyReferenceSnapshot?,
    scope: CoroutineScope,
    currentUploads: () -> Map<String, ChatUploadProgressModel>,
    updateUploads: (Map<String, ChatUploadProgressModel>) -> Unit,
    onMessageSent: ChatAttachmentSentCallback,
    onBubbleState: (String, AttachmentBubbleState) -> Unit,
    enqueuePayload: suspend (ConversationEntity, String, TimelineLocalMediaPostimage?, (Long) -> Unit) -> EnqueuedContextualChatPayload,
    stableUploadId: String,
    requireMayContinue: suspend () -> Unit,
    recoveryReplay: Boolean,
    fallbackRelayPayload: String?,
    onRelayPayloadReady: suspend (String) -> Unit,
    retainUploadHandoff: Boolean,
    removeCompletedHandoff: (String, Long) -> Unit,
): EnqueuedContextualChatPayload {
    // A replay's row was reserved by its recovery job; a first send shows its own row.
    if (!recoveryReplay) reserveAttachmentSendProgress(ownerAddress, conversation, fileName, mimeType, previewJpegBytes, stableUploadId, currentUploads, updateUploads)
    // The check runs before the upload and again after it, so cancellation or an owner change
    // stops the send at either point.
    requireMayContinue()
    // A replay reuses the stored relay payload, and onRelayPayloadReady then does not fire.
    val payload = fallbackRelayPayload ?: run {
        val uploaded = AlneMexRelayMediaClient().uploadFileReferencePayloadFromFile(
            fileName,
            mimeType,
            file,
            fileSizeBytes,
            caption,
            audioDurationSeconds,
            audioWaveformBars,
            qualityTier?.payloadValue,
        ) { event ->
            updateUploadProgress(
                stableUploadId,
                event.uploadedBytes,
                event.totalBytes,
                relayUploadPhaseToChatUploadPhase(event.phase),
                null,
                currentUploads,
                updateUploads,
            )
        }
        // The reply reference is merged in before the payload is reported, so the reported payload
        // is the one that gets enqueued.
        AlneMexChatPayload.withOutgoingReplyReference(uploaded, replySnapshot).also { onRelayPayloadReady(it) }
    }
    requireMayContinue()
    // When the payload names no relay file the cached file is null, so no postimage is built and
    // the bubble state has no local path.
    val cachedFile = cacheOutgoingGroupAttachmentFile(context, payload, file)
    val hint = ChatAttachmentPreparationHint(mimeType = mimeType, fileName = fileName).withResolvedVisualDimensions(file)
    val postimage = cachedFile?.let {
        prepareTimelineLocalMediaPostimage(payload, previewJpegBytes, it.absolutePath, hint.visualWidthPx, hint.visualHeightPx)
    }
    // The bubble receives its local path and preview before the enqueue starts.
    onBubbleState(stableUploadId, AttachmentBubbleState(localPath = cachedFile?.absolutePath, previewBytes = previewJpegBytes))
    // The upload row is read before the enqueue for its batch fields. Without a row, the hand-off
    // falls back to batch index 0 and size 1.
    val existingUpload = currentUploads()[stableUploadId]
    // The hand-off is keyed by the local message row, known once the message is prepared.
    val enqueued = enqueuePayload(conversation, payload, postimage) { localMessageId ->
        ChatMediaUploadHandoffRegistry.register(
            walletScopeId = ownerAddress,
            conversationId = conversation.id,
            finalRowKey = "message_$localMessageId",
            uploadDisplayKey = "upload_$stableUploadId",
            visualWidthPx = hint.visualWidthPx,
            visualHeightPx = hint.visualHeightPx,
            previewBytes = previewJpegBytes,
            previewCacheKey = chatUploadPreviewCacheKey(stableUploadId, isChatVideoAttachment(mimeType, fileName)),
            batchId = existingUpload?.batchId,
            batchIndex = existingUpload?.batchIndex ?: 0,
            batchSize = existingUpload?.batchSize ?: 1,
        )
    }
    // The row is forced to full size and Completed, whatever the last progress event reported.
    updateUploadProgress(
        stableUploadId,
        fileSizeBytes,
        fileSizeBytes,
        ChatUploadPhase.Completed,
        null,
        currentUploads,
        updateUploads,
    )
    // The durable transaction id is reported when there is one. Otherwise the local row key
    // "message_<id>" is reported.
    onMessageSent(
        conversation.id,
        enqueued.durableTxId ?: "message_${enqueued.localMessageId}",
        fileName,
        mimeType,
        fileSizeBytes,
        caption,
        replySnapshot?.targetTxId,
    )
    // A retained hand-off is cleaned up later, and without one the completed row is removed at
    // once.
    if (retainUploadHandoff) {
        scheduleCompletedChatUploadHandoffCleanup(scope, stableUploadId, currentUploads, updateUploads, removeCompletedHandoff)
    } else {
        currentUploads()[stableUploadId]?.let { removeCompletedHandoff(stableUploadId, it.updatedAtMillis) }
    }
    return enqueued
}

/**
 * Adds a preparation progress row for a first send, built from the file name, MIME type and
 * preview. If the upload id already has a row, nothing changes, so a row reserved earlier is never
 * reset or duplicated.
 */
private fun reserveAttachmentSendProgress(
    ownerAddress: String,
    conversation: ConversationEntity,
    fileName: String,
    mimeType: String,
    previewBytes: ByteArray?,
    uploadId: String,
    currentUploads: () -> Map<String, ChatUploadProgressModel>,
    updateUploads: (Map<String, ChatUploadProgressModel>) -> Unit,
) {
    val current = currentUploads()
    if (uploadId in current) return
    updateUploads(
        current + (uploadId to chatAttachmentPreparationProgress(
            uploadId = uploadId,
            walletScopeId = ownerAddress,
            conversationId = conversation.id,
            hint = ChatAttachmentPreparationHint(mimeType = mimeType, fileName = fileName, previewBytes = previewBytes),
            nowMillis = System.currentTimeMillis(),
        )),
    )
}
