/*
 * Stores a voice note that has to be sent after a media attachment, and drives that send to an end
 * through WorkManager. createAndEnqueue stores the dependency and schedules one unique work per
 * job id. The worker calls runAttachmentVoiceDependency, which waits until the media item's
 * checkpoint is Durable and then sends the voice file as a one-item direct or group attachment
 * that replies to the media message. Every terminal outcome goes through
 * finishAttachmentVoiceDependency, which releases the media recovery manifest and, when asked, the
 * voice one, and only then deletes the job. If any of those steps fails, the job is kept and
 * reported as Waiting, so it is retried.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import androidx.core.content.FileProvider
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Links a voice note upload to the media upload it is sent with.
 */
internal data class ChatComposerAttachmentVoiceDependency(
    val jobId: String,
    val mediaUploadId: String,
    val voiceUploadId: String,
    val voiceFilePath: String,
    val durationMillis: Int,
    val waveformBars: List<Float>,
    val mediaAlreadySent: Boolean,
    val createdAtMillis: Long,
)

private const val attachmentVoiceDependencyRootName = "alnemex-composer-voice-dependencies-v1"

private const val attachmentVoiceManifestName = "manifest.enc"

private const val attachmentVoiceFileName = "voice.m4a"

private const val attachmentVoiceUniqueWorkPrefix = "alnemex_attachment_voice_dependency_"

private const val inputAttachmentVoiceJobId = "voice_dependency_job_id"

private const val attachmentVoiceMaxJobs = 100

/**
 * Equals 268,435,456 bytes.
 */
private const val attachmentVoiceMaxBytes = 256L * 1024L * 1024L

/**
 * Equals 86,400,000 ms, which still fits in an Int.
 */
private const val attachmentVoiceMaxDurationMillis = 24 * 60 * 60 * 1000

private const val attachmentVoiceMaxWaveformBars = 256

private const val attachmentVoiceCleanupScanLimit = 160

/**
 * Ten minutes, the default grace used by attachmentVoiceMissingMediaDependencyExpired.
 */
private const val attachmentVoiceMissingMediaGraceMillis = 10L * 60L * 1000L

/**
 * Equals 1,209,600,000 ms.
 */
private const val attachmentVoiceTtlMillis = 14L * 24L * 60L * 60L * 1000L

private const val attachmentVoiceManifestSchema = "alnemex-composer-voice-dependency-v1"

/**
 * Matches exactly 64 lowercase hex characters; callers lowercase their input before matching.
 */
private val attachmentVoiceChainTxRegex = Regex("^[0-9a-f]{64}$")

internal val attachmentVoiceOpaqueIdRegex = Regex(
    "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
)

/**
 * Runs one step of a stored dependency job and maps the state it finds to a run result. Waiting
 * means try again later. Completed, Failed and Missing are terminal, and WrongOwner stops this run
 * without deleting the job.
 */
internal suspend fun runAttachmentVoiceDependency(
    context: Context,
    jobId: String
): AttachmentVoiceDependencyRunResult = withContext(Dispatchers.IO) {
    // If the store cannot be opened, the job cannot be read or cleaned up, so the result is Failed
    // and the worker ends with failure.
    val store = runCatching {
        ChatComposerAttachmentVoiceDependencyStore(context)
    }.getOrElse {
        return@withContext AttachmentVoiceDependencyRunResult.Failed
    }

    // A read failure is treated the same as an absent job: the result is Missing, which the worker
    // counts as success.
    val initialDependency = runCatching {
        store.read(jobId)
    }.getOrNull() ?: return@withContext AttachmentVoiceDependencyRunResult.Missing

    val recoveryStore = runCatching {
        ChatAcceptedAttachmentRecoveryStore(context)
    }.getOrElse {
        return@withContext AttachmentVoiceDependencyRunResult.Waiting
    }

    val voiceRecovery = runCatching {
        recoveryStore.findByUploadId(initialDependency.voiceUploadId)
    }.getOrElse {
        return@withContext AttachmentVoiceDependencyRunResult.Waiting
    }
    // A recovery manifest already exists for the voice upload id, as the send below creates. The
    // run resumes through that manifest instead of starting a second send of the same voice
    // upload.
    if (voiceRecovery != null) {
        val voiceResult = finishVoiceRecovery(context, voiceRecovery.jobId)
        // Only a terminal voice outcome releases the manifests and the job. Waiting or WrongOwner
        // is passed back unchanged, and the media manifest is left to
        // finishAttachmentVoiceDependency to look up again, since mediaManifest is null here.
        return@withContext if (voiceResult.isTerminalVoiceOutcome()) {
            finishAttachmentVoiceDependency(
                store = store,
                recoveryStore = recoveryStore,
                dependency = initialDependency,
                mediaManifest = null,
                releaseVoiceRecovery = true,
                terminalResult = voiceResult
            )
        } else {
            voiceResult
        }
    }

    val mediaRecovery = runCatching {
        recoveryStore.findByUploadId(initialDependency.mediaUploadId)
    }.getOrElse {
        return@withContext AttachmentVoiceDependencyRunResult.Waiting
    } ?: run {
        // With no media manifest, the job waits out the grace period and is then dropped. For
        // example, created at 1,000,000 and now 1,600,000 gives 600,000 ≥ 600,000, so the job is
        // deleted and the result is Failed.
        return@withContext if (
            attachmentVoiceMissingMediaDependencyExpired(
                createdAtMillis = initialDependency.createdAtMillis,
                nowMillis = System.currentTimeMillis()
            )
        ) {
            store.delete(jobId)
            AttachmentVoiceDependencyRunResult.Failed
        } else {
            AttachmentVoiceDependencyRunResult.Waiting
        }
    }
    // Takes this dependency's media item from the manifest that was found by its upload id.
    val mediaItem = mediaRecovery.items.first { item ->
        item.uploadId == initialDependency.mediaUploadId
    }
    // The voice note can go out only after the media item is Durable. A terminal non-durable
    // checkpoint fails the job and releases the media manifest only, because no voice recovery was
    // found above. Any other checkpoint keeps it Waiting.
    if (mediaItem.checkpoint != ChatAcceptedAttachmentCheckpoint.Durable) {
        return@withContext if (mediaItem.checkpoint.isTerminal) {
            finishAttachmentVoiceDependency(
                store = store,
                recoveryStore = recoveryStore,
                dependency = initialDependency,
                mediaManifest = mediaRecovery,
                releaseVoiceRecovery = false,
                terminalResult = AttachmentVoiceDependencyRunResult.Failed
            )
        } else {
            AttachmentVoiceDependencyRunResult.Waiting
        }
    }

    val dependencies = runCatching {
        recoveryDependencies(context)
    }.getOrElse {
        return@withContext AttachmentVoiceDependencyRunResult.Waiting
    }
    // WrongOwner leaves the stored job in place; the worker ends with success, and
    // installAsyncStartup schedules the job again on a later start.
    if (!recoveryOwnerIsCurrent(dependencies, mediaRecovery)) {
        return@withContext AttachmentVoiceDependencyRunResult.WrongOwner
    }
    // A null target, for example a chain_local_ reference whose message has no valid tx id yet,
    // keeps the job Waiting rather than sending a reply with no target.
    val replyTarget = resolveAttachmentVoiceReplyTarget(
        dependencies = dependencies,
        route = mediaRecovery.route,
        durableReference = mediaItem.durableReference
    ) ?: return@withContext AttachmentVoiceDependencyRunResult.Waiting
    // Records in the store that the media has been sent before the voice send starts. The returned
    // copy is used from here on.
    val dependency = runCatching {
        store.markMediaAlreadySent(initialDependency)
    }.getOrElse {
        return@withContext AttachmentVoiceDependencyRunResult.Waiting
    }
    val replySnapshot = attachmentVoiceReplySnapshot(
        manifest = mediaRecovery,
        item = mediaItem,
        durableTarget = replyTarget
    )
    val audioFile = File(dependency.voiceFilePath)
    // A missing voice file cannot be retried into existence, so the job fails. Only the media
    // manifest is released, since no voice send has started.
    if (!audioFile.isFile) {
        return@withContext finishAttachmentVoiceDependency(
            store = store,
            recoveryStore = recoveryStore,
            dependency = dependency,
            mediaManifest = mediaRecovery,
            releaseVoiceRecovery = false,
            terminalResult = AttachmentVoiceDependencyRunResult.Failed
        )
    }
    // Turns the voice file into a content URI for the send; the authority must match a
    // FileProvider that the app declares.
    val audioUri = FileProvider.getUriForFile(
        context,
        "com.alnemex.app.fileprovider",
        audioFile
    )
    // Keyed by the voice upload id so the send can attach the duration and waveform to that single
    // upload.
    val voiceMetadata = mapOf(
        dependency.voiceUploadId to ChatAcceptedAttachmentVoiceMetadata(
            durationMillis = dependency.durationMillis,
            waveformBars = dependency.waveformBars
        )
    )
    // The media manifest's route picks the send path, and DirectFast versus DirectChain only sets
    // fastMode. The checkNotNull calls throw if the manifest or dependencies lack the
    // conversation, group or use case that the route needs. Both paths send an empty caption at
    // Standard quality.
    val voiceResult = when (mediaRecovery.route) {
        ChatAcceptedAttachmentRoute.DirectFast,
        ChatAcceptedAttachmentRoute.DirectChain ->
            createAndRunPersistedDirectAttachmentRecovery(
                context = context,
                address = checkNotNull(mediaRecovery.conversation),
                uris = listOf(audioUri),
                uploadIds = listOf(dependency.voiceUploadId),
                caption = ChatAttachmentCaptionSnapshot(""),
                replyTarget = replySnapshot,
                sender = mediaRecovery.walletProvenance,
                quality = ChatMediaQualityTier.Standard,
                fastMode = mediaRecovery.route == ChatAcceptedAttachmentRoute.DirectFast,
                null,
                walletRepository = dependencies.walletRepository,
                database = dependencies.database,
                chatSendUseCase = checkNotNull(dependencies.chatSendUseCase),
                voiceMetadataByUploadId = voiceMetadata
            )
        ChatAcceptedAttachmentRoute.Group ->
            createAndRunPersistedGroupAttachmentRecovery(
                context = context,
                targetGroupId = checkNotNull(mediaRecovery.groupId),
                uris = listOf(audioUri),
                uploadIds = listOf(dependency.voiceUploadId),
                captionSnapshot = ChatAttachmentCaptionSnapshot(""),
                replySnapshot = replySnapshot,
                walletProvenance = mediaRecovery.walletProvenance,
                mediaQualityTier = ChatMediaQualityTier.Standard,
                walletRepository = dependencies.walletRepository,
                database = dependencies.database,
                groupMessagingUseCase = checkNotNull(dependencies.groupMessagingUseCase),
                onSourceReady = {},
                voiceMetadataByUploadId = voiceMetadata,
                batchMetadataByUploadId = emptyMap()
            )
    }

    // Completed and the definite failures (Missing, Cancelled, Failed) release both manifests and
    // delete the job. LockBusy and Retryable keep the job for another attempt.
    when (voiceResult) {
        ChatAcceptedAttachmentRecoveryRunResult.Completed -> finishAttachmentVoiceDependency(
            store = store,
            recoveryStore = recoveryStore,
            dependency = dependency,
            mediaManifest = mediaRecovery,
            releaseVoiceRecovery = true,
            terminalResult = AttachmentVoiceDependencyRunResult.Completed
        )
        ChatAcceptedAttachmentRecoveryRunResult.WrongOwner ->
            AttachmentVoiceDependencyRunResult.WrongOwner
        ChatAcceptedAttachmentRecoveryRunResult.LockBusy,
        is ChatAcceptedAttachmentRecoveryRunResult.Retryable ->
            AttachmentVoiceDependencyRunResult.Waiting
        ChatAcceptedAttachmentRecoveryRunResult.Missing,
        ChatAcceptedAttachmentRecoveryRunResult.Cancelled,
        is ChatAcceptedAttachmentRecoveryRunResult.Failed -> finishAttachmentVoiceDependency(
            store = store,
            recoveryStore = recoveryStore,
            dependency = dependency,
            mediaManifest = mediaRecovery,
            releaseVoiceRecovery = true,
            terminalResult = AttachmentVoiceDependencyRunResult.Failed
        )
    }
}

/**
 * Reports whether a dependency whose media manifest is still absent has waited at least the grace
 * period. A non-positive creation time, or a clock that reads earlier than creation, never
 * expires. Grace is raised to at least 1 ms, so with grace 0 and now equal to createdAt the result
 * is false, while one millisecond later it is true.
 */
fun attachmentVoiceMissingMediaDependencyExpired(
    createdAtMillis: Long,
    nowMillis: Long,
    graceMillis: Long = attachmentVoiceMissingMediaGraceMillis
): Boolean {
    if (createdAtMillis <= 0L || nowMillis < createdAtMillis) {
        return false
    }
    return nowMillis - createdAtMillis >= graceMillis.coerceAtLeast(1L)
}

/**
 * Waiting and WrongOwner are the only non-terminal results.
 */
private fun AttachmentVoiceDependencyRunResult.isTerminalVoiceOutcome(): Boolean =
    this == AttachmentVoiceDependencyRunResult.Completed ||
        this == AttachmentVoiceDependencyRunResult.Failed ||
        this == AttachmentVoiceDependencyRunResult.Missing

/**
 * Releases the media manifest first, then the voice manifest if releaseVoiceRecovery is set, and
 * deletes the job only after both succeed. A failure at any step returns Waiting with the job
 * still stored, so a later run repeats the release. The check throws if it is called with a
 * non-terminal result.
 */
private fun finishAttachmentVoiceDependency(
    store: ChatComposerAttachmentVoiceDependencyStore,
    recoveryStore: ChatAcceptedAttachmentRecoveryStore,
    dependency: ChatComposerAttachmentVoiceDependency,
    mediaManifest: ChatAcceptedAttachmentRecoveryManifest?,
    releaseVoiceRecovery: Boolean,
    terminalResult: AttachmentVoiceDependencyRunResult
): AttachmentVoiceDependencyRunResult {
    check(terminalResult.isTerminalVoiceOutcome())
    val mediaReleased = acknowledgeAttachmentRecoveryForUploadId(
        recoveryStore = recoveryStore,
        uploadId = dependency.mediaUploadId,
        knownManifest = mediaManifest
    )
    if (!mediaReleased) return AttachmentVoiceDependencyRunResult.Waiting
    if (releaseVoiceRecovery) {
        val voiceReleased = acknowledgeAttachmentRecoveryForUploadId(
            recoveryStore = recoveryStore,
            uploadId = dependency.voiceUploadId,
            knownManifest = null
        )
        if (!voiceReleased) return AttachmentVoiceDependencyRunResult.Waiting
    }
    return if (runCatching { store.delete(dependency.jobId) }.isSuccess) {
        terminalResult
    } else {
        AttachmentVoiceDependencyRunResult.Waiting
    }
}

/**
 * Returns true when nothing is left to release for the upload id. That is the case when no
 * manifest exists, when acknowledging it succeeds, or when it is gone on a second lookup after a
 * failed acknowledge. A failed first lookup returns false. A known manifest skips the first
 * lookup.
 */
private fun acknowledgeAttachmentRecoveryForUploadId(
    recoveryStore: ChatAcceptedAttachmentRecoveryStore,
    uploadId: String,
    knownManifest: ChatAcceptedAttachmentRecoveryManifest?
): Boolean {
    val manifest = knownManifest ?: runCatching {
        recoveryStore.findByUploadId(uploadId)
    }.getOrElse {
        return false
    }
    if (manifest == null) return true
    if (runCatching { recoveryStore.acknowledgeCompletion(manifest.jobId) }.getOrDefault(false)) {
        return true
    }
    return runCatching { recoveryStore.findByUploadId(uploadId) == null }.getOrDefault(false)
}

/**
 * Resumes the existing voice recovery job and maps its outcome the same way the fresh send in
 * runAttachmentVoiceDependency does.
 */
private suspend fun finishVoiceRecovery(
    context: Context,
    recoveryJobId: String
): AttachmentVoiceDependencyRunResult {
    return when (runPersistedChatAcceptedAttachmentRecovery(context, recoveryJobId, null)) {
        ChatAcceptedAttachmentRecoveryRunResult.Completed ->
            AttachmentVoiceDependencyRunResult.Completed
        ChatAcceptedAttachmentRecoveryRunResult.WrongOwner ->
            AttachmentVoiceDependencyRunResult.WrongOwner
        ChatAcceptedAttachmentRecoveryRunResult.LockBusy,
        is ChatAcceptedAttachmentRecoveryRunResult.Retryable ->
            AttachmentVoiceDependencyRunResult.Waiting
        ChatAcceptedAttachmentRecoveryRunResult.Missing,
        ChatAcceptedAttachmentRecoveryRunResult.Cancelled,
        is ChatAcceptedAttachmentRecoveryRunResult.Failed ->
            AttachmentVoiceDependencyRunResult.Failed
    }
}

/**
 * Only a DirectChain reference with the chain_local_ prefix needs a database lookup. For example,
 * "chain_local_42" reads message 42 and passes its txId on. A suffix that is not a positive Long,
 * or any other reference, goes to attachmentVoiceDurableTarget without a tx id.
 */
private suspend fun resolveAttachmentVoiceReplyTarget(
    dependencies: ChatAcceptedAttachmentRecoveryDependencies,
    route: ChatAcceptedAttachmentRoute,
    durableReference: String?
): String? {
    val reference = durableReference.orEmpty().trim()
    if (route != ChatAcceptedAttachmentRoute.DirectChain || !reference.startsWith("chain_local_")) {
        return attachmentVoiceDurableTarget(route, reference, null)
    }
    val localId = reference.removePrefix("chain_local_").toLongOrNull()
        ?.takeIf { it > 0L }
        ?: return attachmentVoiceDurableTarget(route, reference, null)
    val chainTxId = dependencies.database.messageDao().getById(localId)?.txId
    return attachmentVoiceDurableTarget(route, reference, chainTxId)
}

/**
 * Normalises the media message's reference into the id the reply points at. DirectFast and Group
 * accept any non-blank trimmed reference. DirectChain accepts only a 64-hex tx id, taken either
 * from after chain_tx_ or, for chain_local_, from localMessageTxId, and it is lowercased first so
 * upper-case hex still matches. Any other DirectChain reference gives null.
 */
fun attachmentVoiceDurableTarget(
    route: ChatAcceptedAttachmentRoute,
    durableReference: String?,
    localMessageTxId: String?
): String? {
    val reference = durableReference.orEmpty().trim()
    return when (route) {
        ChatAcceptedAttachmentRoute.DirectFast,
        ChatAcceptedAttachmentRoute.Group -> reference.takeIf { it.isNotEmpty() }
        ChatAcceptedAttachmentRoute.DirectChain -> when {
            reference.startsWith("chain_tx_") ->
                reference.removePrefix("chain_tx_").trim()
                    .lowercase(Locale.US)
                    .takeIf { attachmentVoiceChainTxRegex.matches(it) }
            reference.startsWith("chain_local_") ->
                localMessageTxId?.trim()
                    ?.lowercase(Locale.US)
                    ?.takeIf { attachmentVoiceChainTxRegex.matches(it) }
            else -> null
        }
    }
}

/**
 * Builds the reply that quotes the media item. The prepared mime type and file name win over the
 * original ones, a blank caption becomes null, and the voice duration is turned from ms to
 * seconds, so 1,500 becomes 1.5.
 */
fun attachmentVoiceReplySnapshot(
    manifest: ChatAcceptedAttachmentRecoveryManifest,
    item: ChatAcceptedAttachmentRecoveryItem,
    durableTarget: String
): AlneMexReplyReferenceSnapshot =
    AlneMexReplyReferenceSnapshot(
        targetTxId = durableTarget,
        quotedText = manifest.captionDraft.trim().takeIf { it.isNotEmpty() },
        quotedAttachmentKind = attachmentVoiceQuotedKind(
            mimeType = item.preparedMimeType ?: item.mimeType,
            fileName = item.preparedFileName ?: item.fileName
        ),
        quotedAttachmentName = item.preparedFileName ?: item.fileName,
        quotedSenderAddress = manifest.walletProvenance.address,
        quotedCreatedAtMillis = item.stableCreatedAtMillis,
        quotedDurationSeconds = item.voiceDurationMillis?.let { it.toDouble() / 1_000.0 },
        null
    )

/**
 * The mime prefixes are checked before the pdf test, so a pdf result only comes from a mime type
 * that is not image, video or audio.
 */
private fun attachmentVoiceQuotedKind(mimeType: String, fileName: String): String = when {
    mimeType.startsWith("image/", ignoreCase = true) -> "image"
    mimeType.startsWith("video/", ignoreCase = true) -> "video"
    mimeType.startsWith("audio/", ignoreCase = true) -> "voice"
    isPdfAttachment(mimeType = mimeType, fileName = fileName) -> "pdf"
    else -> "file"
}

/**
 * Opens the directory read-only and fsyncs it, so changes to its entries reach storage. The
 * descriptor is closed even if fsync throws, and ErrnoException from open or fsync reaches the
 * caller.
 */
@Throws(ErrnoException::class)
internal fun fsyncAttachmentVoiceDirectory(directory: File) {
    val descriptor = Os.open(
        directory.absolutePath,
        OsConstants.O_RDONLY,
        0
    )
    try {
        Os.fsync(descriptor)
    } finally {
        Os.close(descriptor)
    }
}

/**
 * Deletes depth-first, because a directory can only be removed once it is empty. Failed deletes
 * are ignored. When listFiles returns null, only the directory itself is tried.
 */
internal fun deleteTree(directory: File) {
    directory.listFiles()?.forEach { child ->
        if (child.isDirectory) {
            deleteTree(child)
        } else {
            child.delete()
        }
    }
    directory.delete()
}

/**
 * Sends the voice note that waits on an attachment once the attachment's upload is durable; one
 * unique work per dependency job. A job that still waits is retried, every other outcome ends it.
 */
internal class ChatComposerAttachmentVoiceDependencyWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * Work without a job id cannot be run, so it fails at once.
     */
    override suspend fun doWork(): Result {
        val jobId = inputData.getString(inputAttachmentVoiceJobId) ?: return Result.failure()
        return when (runAttachmentVoiceDependency(applicationContext, jobId)) {
            AttachmentVoiceDependencyRunResult.Waiting -> Result.retry()
            AttachmentVoiceDependencyRunResult.Failed -> Result.failure()
            else -> Result.success()
        }
    }

    companion object {
        /** Stores the draft's voice note as a dependency of the upload and schedules its send. */
        fun createAndEnqueue(context: Context, draft: ChatComposerAttachmentDraft, mediaUploadId: String) {
            // Throws if the draft has no voice file path.
            val voicePath = checkNotNull(draft.voiceFilePath)
            val dependency = ChatComposerAttachmentVoiceDependencyStore(context).create(
                mediaUploadId = mediaUploadId,
                source = File(voicePath),
                durationMillis = draft.voiceDurationMillis,
                waveformBars = draft.voiceWaveformBars,
            )
            // KEEP leaves any existing work for this job id in place.
            enqueue(context, dependency.jobId)
        }

        /** Drops the voice notes waiting on this upload and their scheduled work. */
        fun cancelForMediaUploadId(context: Context, mediaUploadId: String) {
            val store = ChatComposerAttachmentVoiceDependencyStore(context)
            val workManager = WorkManager.getInstance(context.applicationContext)
            // Cancels each matching job's unique work before deleting the stored dependencies.
            jobsFor(store, setOf(mediaUploadId)).forEach { workManager.cancelUniqueWork(attachmentVoiceUniqueWorkPrefix + it.jobId) }
            store.deleteForMediaUploadId(mediaUploadId)
        }

        /** Runs the voice notes waiting on these uploads now, e.g. once the uploads became durable. */
        fun wakeForMediaUploadIds(context: Context, mediaUploadIds: Collection<String>) {
            val store = ChatComposerAttachmentVoiceDependencyStore(context)
            // REPLACE cancels any pending or backed-off work for the job and runs a fresh request,
            // unlike enqueue's KEEP.
            jobsFor(store, mediaUploadIds.toSet()).forEach { job ->
                val request = OneTimeWorkRequestBuilder<ChatComposerAttachmentVoiceDependencyWorker>()
                    .setInputData(workDataOf(inputAttachmentVoiceJobId to job.jobId))
                    .build()
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniqueWork(attachmentVoiceUniqueWorkPrefix + job.jobId, ExistingWorkPolicy.REPLACE, request)
            }
        }

        /**
         * Counts only jobs that can be read and whose media upload id is one of the given ids.
         */
        fun hasPendingForMediaUploadIds(context: Context, mediaUploadIds: Collection<String>): Boolean =
            jobsFor(ChatComposerAttachmentVoiceDependencyStore(context), mediaUploadIds.toSet()).isNotEmpty()

        /** Schedules every stored dependency after a start, so none is lost with the process. */
        fun installAsyncStartup(context: Context) {
            val store = ChatComposerAttachmentVoiceDependencyStore(context)
            // Schedules at most the first 100 job ids that listJobIds returns; KEEP leaves work
            // that is already queued alone.
            store.listJobIds().take(attachmentVoiceMaxJobs).forEach { enqueue(context, it) }
        }

        /**
         * Reads every stored job and keeps those for the given media uploads, skipping jobs that
         * fail to read.
         */
        private fun jobsFor(
            store: ChatComposerAttachmentVoiceDependencyStore,
            mediaUploadIds: Set<String>,
        ): List<ChatComposerAttachmentVoiceDependency> =
            store.listJobIds().mapNotNull { jobId ->
                runCatching { store.read(jobId) }.getOrNull()?.takeIf { it.mediaUploadId in mediaUploadIds }
            }

        private fun enqueue(context: Context, jobId: String) {
            val request = OneTimeWorkRequestBuilder<ChatComposerAttachmentVoiceDependencyWorker>()
                .setInputData(workDataOf(inputAttachmentVoiceJobId to jobId))
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(attachmentVoiceUniqueWorkPrefix + jobId, ExistingWorkPolicy.KEEP, request)
        }
    }
}
