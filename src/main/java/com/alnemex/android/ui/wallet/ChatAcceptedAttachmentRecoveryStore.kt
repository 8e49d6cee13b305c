/*
 * Keeps an encrypted, fsync-backed record of accepted attachment jobs, one directory per job id
 * holding a sealed manifest, spooled source and prepared files, a lock file and marker files. A
 * job is built in a hidden .accept-<id>.part directory, filled with any pre-staged content, sealed
 * and renamed into place under a process monitor plus a file lock that guard the job-count and
 * byte caps. Callers holding a job lock then update the manifest by read-transform-write and spool
 * files through temporary write, fsync and rename. cleanupBounded prunes stale staging, markers,
 * expired jobs and orphan files in batches; top-level helpers map manifest parts to JSON and build
 * file names.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import android.system.OsConstants
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import java.io.RandomAccessFile
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * rootDirectory holds every job directory and the root-level markers. cipher seals and opens
 * manifest bytes, and is handed the job id on each call. nowMillis is the clock behind
 * updatedAtMillis and every age check in cleanup, so tests can inject a fixed time.
 */
internal class ChatAcceptedAttachmentRecoveryStore(
    private val rootDirectory: File,
    private val cipher: ChatAcceptedAttachmentManifestCipher,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    /**
     * Production wiring: the root sits under noBackupFilesDir and manifests are sealed by the
     * AndroidKeyStore-backed cipher.
     */
    constructor(context: Context) : this(
        rootDirectory = File(context.applicationContext.noBackupFilesDir, RecoveryRootName),
        cipher = AndroidKeyStoreChatAcceptedAttachmentManifestCipher()
    )

    init {
        // Relative roots are refused, since Os.rename and the canonical-parent checks below work
        // on the paths derived from this root. The root is created at construction, so a missing
        // or non-directory root fails here rather than on first use.
        require(rootDirectory.isAbsolute)
        ensureRecoveryDirectory(rootDirectory)
    }

    /**
     * Passes no context and empty pre-stage maps, which satisfies the context check in
     * createWithPreStagedUris. The returned manifest is dropped.
     */
    fun create(manifest: ChatAcceptedAttachmentRecoveryManifest) {
        createWithPreStagedUris(
            context = null,
            manifest = manifest,
            preStageUrisByItemIndex = emptyMap(),
            preStageFilesByItemIndex = emptyMap()
        )
    }

    fun createWithPreStagedUris(
        context: Context?,
        manifest: ChatAcceptedAttachmentRecoveryManifest,
        preStageUrisByItemIndex: Map<Int, Uri>,
        preStageFilesByItemIndex: Map<Int, File> = emptyMap()
    ): ChatAcceptedAttachmentRecoveryManifest {
        // Set union of the pre-staged indices from both maps. An index present in both maps is
        // rejected by the next check instead of being silently merged.
        val indexedPreStages = preStageUrisByItemIndex.keys + preStageFilesByItemIndex.keys
        // Each index must address an item; with three items only 0, 1 and 2 are accepted.
        require(indexedPreStages.all { it in manifest.items.indices })
        require(preStageUrisByItemIndex.keys.intersect(preStageFilesByItemIndex.keys).isEmpty()) {
            "accepted_attachment_duplicate_prestage_source"
        }
        // A context is needed only when at least one item is pre-staged, because the spool writes
        // read through the content resolver or the camera cache directory.
        require(indexedPreStages.isEmpty() || context != null)
        // Runs before withCapacityLock because cleanupBounded takes that lock itself. A second
        // FileChannel lock on the same file from the same process throws
        // OverlappingFileLockException instead of waiting.
        cleanupBounded()
        return withCapacityLock {
            // Checked inside the capacity lock so two creators racing on one job id cannot both
            // pass.
            require(!jobDirectory(manifest.jobId).exists()) { "accepted_attachment_job_exists" }
            // Asks for 281 names, one more than the total limit, so the total check below still
            // sees an overflowing root.
            val activeJobs = listJobIds(281)
            // Staging directories of other in-flight creations count as reservations toward both
            // limits, even though they hold no readable manifest yet.
            val preacceptReservations = rootDirectory.listFiles().orEmpty().count { child ->
                child.isDirectory && recoveryPreacceptDirectoryPattern.matches(child.name)
            }
            // A job whose manifest is missing or cannot be read counts as unfinished, so it keeps
            // holding an active slot until cleanupBounded drops it.
            val unfinished = activeJobs.count { jobId ->
                val existing = runCatching { read(jobId) }.getOrNull()
                existing == null || !existing.isTerminal
            }
            // With 20 unfinished jobs and 3 staging reservations, 23 < 24 passes; one more
            // unfinished job gives 24 and is refused.
            require(unfinished + preacceptReservations < maxRecoveryActiveJobCount) {
                "accepted_attachment_active_job_limit"
            }
            // Terminal jobs count here too: 279 job directories plus 1 reservation make 280, which
            // is not below the limit and is refused.
            require(activeJobs.size + preacceptReservations < maxRecoveryTotalJobCount) {
                "accepted_attachment_total_job_limit"
            }
            // 8 GiB across the whole recovery root.
            require(totalRootSpoolBytes() < 8_589_934_592L) {
                "accepted_attachment_root_bytes"
            }
            // The staging name matches recoveryPreacceptDirectoryPattern because a valid job id is
            // 36 characters of hex digits and hyphens, so capacity counting and stale-staging
            // cleanup both see it.
            val finalDirectory = jobDirectory(manifest.jobId)
            val staged = File(rootDirectory, ".accept-${manifest.jobId}.part")
            // A staging directory left by an earlier failed attempt for the same id is removed
            // first; if that removal fails, creation aborts.
            if (staged.exists()) require(deleteRecoveryTree(staged)) { "accepted_attachment_staging_cleanup" }
            ensureRecoveryDirectory(staged)
            // Any failure below deletes the whole staging tree and rethrows, so a half-built job
            // never appears under its final name.
            var current = try {
                var stagedManifest = manifest
                // Indices are handled in ascending order. Each step replaces stagedManifest, so
                // the returned manifest records every spooled item as SourceReady with its
                // relative path and size.
                indexedPreStages.sorted().forEach { index ->
                    val item = stagedManifest.items[index]
                    // Items must be stored in index order, with each item's index equal to its
                    // list position.
                    check(item.index == index)
                    // Only items still at the Accepted checkpoint can be pre-staged; any other
                    // state throws IllegalStateException.
                    check(
                        item.checkpoint == ChatAcceptedAttachmentCheckpoint.Accepted
                    )
                    // The extension comes from the text after the last dot of the file name, or ""
                    // when there is no dot, which normalizes to ".bin". Item 2 named IMG.HEIC
                    // becomes source-002.heic.
                    val sourceName = recoverySourceName(
                        index,
                        item.fileName.substringAfterLast('.', "")
                    )
                    val sourceFile = File(staged, sourceName)
                    // A URI for the index takes priority. Otherwise the index must be in the file
                    // map, which holds because every index came from one of the two maps and none
                    // is in both.
                    preStageUrisByItemIndex[index]?.let { uri ->
                        checkNotNull(context)
                        atomicPreacceptSpoolWrite(context, uri, sourceFile)
                    } ?: run {
                        checkNotNull(context)
                        val liveCameraFile = checkNotNull(preStageFilesByItemIndex[index])
                        atomicPreacceptCameraSpoolWrite(context, liveCameraFile, sourceFile)
                    }
                    // sizeBytes is the length of the spooled file after the rename, not a size
                    // reported by the source.
                    stagedManifest = stagedManifest.copy(
                        items = stagedManifest.items.map {
                            if (it.index != index) it else it.copy(
                                sourceRelativePath = sourceName,
                                sizeBytes = sourceFile.length(),
                                checkpoint = ChatAcceptedAttachmentCheckpoint.SourceReady
                            )
                        }
                    )
                }
                // 6 GiB per job directory.
                require(
                    directorySpoolBytes(staged) <= 6_442_450_944L
                ) { "accepted_attachment_job_bytes" }
                // Repeated after spooling: totalRootSpoolBytes includes staging directories, so
                // the bytes just written now count toward the root cap.
                require(
                    totalRootSpoolBytes() <= 8_589_934_592L
                ) { "accepted_attachment_root_bytes" }
                // Order matters for durability: seal and write the manifest, fsync the staging
                // directory, rename it to the final job directory in one step, then fsync the root
                // so the rename itself survives a crash. A failing Os.rename throws ErrnoException
                // and lands in the catch below.
                writeManifestToDirectory(stagedManifest, staged)
                fsyncDirectory(staged)
                Os.rename(staged.absolutePath, finalDirectory.absolutePath)
                fsyncDirectory(rootDirectory)
                stagedManifest
            } catch (cause: Throwable) {
                runCatching { deleteRecoveryTree(staged) }
                throw cause
            }
            current
        }
    }

    /**
     * Returns null when no manifest file exists or its size is outside 1 byte to 1 MiB. It throws
     * on a path escape, a cipher failure, an oversized plaintext or a decoded job id that differs,
     * which is why most callers wrap it in runCatching.
     */
    fun read(jobId: String): ChatAcceptedAttachmentRecoveryManifest? {
        requireValidRecoveryJobId(jobId)
        val directory = jobDirectory(jobId)
        val file = File(directory, ManifestName)
        if (!file.isFile || file.length() !in 1L..1_048_576L) return null
        // Refuses a manifest whose canonical path leaves the job directory, as with a symlink
        // pointing elsewhere.
        require(file.canonicalFile.parentFile == directory.canonicalFile) {
            "accepted_attachment_manifest_path"
        }
        val envelope = file.readBytes()
        // The job id goes to cipher.open along with the envelope, and the decoded id is checked
        // again after decoding.
        val plaintext = cipher.open(jobId, envelope)
        require(plaintext.size in 1..1_048_576) { "accepted_attachment_manifest_size" }
        return ChatAcceptedAttachmentRecoveryManifestCodec.decode(String(plaintext, Charsets.UTF_8))
            .also { require(it.jobId == jobId) { "accepted_attachment_manifest_job_mismatch" } }
    }

    /**
     * Read-transform-write on the job named by jobLock. Whatever transform returns, job id, owner,
     * wallet provenance and accept time are forced back to their stored values. updatedAtMillis
     * cannot move backward: stored 1000 with a clock reading 900 stays 1000.
     */
    fun update(
        jobLock: ChatAcceptedAttachmentJobLock,
        transform: (ChatAcceptedAttachmentRecoveryManifest) -> ChatAcceptedAttachmentRecoveryManifest
    ): ChatAcceptedAttachmentRecoveryManifest {
        // A job directory without a readable manifest throws IllegalStateException instead of
        // creating a new manifest.
        val current = checkNotNull(read(jobLock.jobId)) { "accepted_attachment_manifest_missing" }
        val updated = transform(current).copy(
            jobId = current.jobId,
            owner = current.owner,
            walletProvenance = current.walletProvenance,
            acceptedAtMillis = current.acceptedAtMillis,
            updatedAtMillis = maxOf(nowMillis(), current.updatedAtMillis)
        )
        // The new manifest replaces the old one through a temporary file and rename, so a crash
        // leaves either the old or the new sealed manifest.
        writeManifest(updated)
        return updated
    }

    /**
     * Returns null when the job directory does not exist. Otherwise the result is whatever
     * tryAcquire gives for job.lock inside that directory.
     */
    fun tryJobLock(jobId: String): ChatAcceptedAttachmentJobLock? {
        requireValidRecoveryJobId(jobId)
        val directory = jobDirectory(jobId)
        if (!directory.isDirectory) return null
        return ChatAcceptedAttachmentJobLock.tryAcquire(jobId, File(directory, LockName))
    }

    /**
     * The marker is written in the root as .cancel-<id>.request, not inside the job directory, so
     * a cancellation can be recorded before the job directory exists. Writing it twice is harmless
     * because writeDurableMarker returns early when identical bytes are already present.
     */
    fun requestCancellation(jobId: String) {
        requireValidRecoveryJobId(jobId)
        writeDurableMarker(
            directory = rootDirectory,
            targetName = recoveryPendingCancellationName(jobId),
            temporaryName = recoveryPendingCancellationTemporaryName(jobId),
            bytes = recoveryCancellationMarker
        )
    }

    /**
     * True when either the root-level pending marker or cancel.request inside the job directory
     * holds the exact marker bytes.
     */
    fun isCancellationRequested(jobId: String): Boolean {
        requireValidRecoveryJobId(jobId)
        val canonicalMarker = File(jobDirectory(jobId), CancellationName)
        return listOf(File(rootDirectory, recoveryPendingCancellationName(jobId)), canonicalMarker)
            .any { marker ->
                if (!marker.exists()) return@any false
                // A marker file with the wrong length throws rather than reading as false. One
                // with the right length but different bytes counts as no request from that file.
                require(marker.isFile && marker.length() == recoveryCancellationMarker.size.toLong()) {
                    "accepted_attachment_cancel_marker_invalid"
                }
                marker.readBytes().contentEquals(recoveryCancellationMarker)
            }
    }

    /**
     * Returns false when the job lock is busy or the manifest is missing, not terminal or has no
     * published completion. Otherwise it durably writes the acknowledgement marker, then deletes
     * the job and returns deleteJob's result. If the process stops between those two steps,
     * cleanupBounded finds a terminal, acknowledged job and deletes it.
     */
    fun acknowledgeCompletion(jobId: String): Boolean {
        requireValidRecoveryJobId(jobId)
        val jobLock = tryJobLock(jobId) ?: return false
        return jobLock.use {
            val manifest = read(jobId)
            if (manifest == null || !manifest.isTerminal || manifest.completionPublishedAtMillis == null) {
                return@use false
            }
            writeDurableMarker(
                directory = jobDirectory(jobId),
                targetName = CompletionAckName,
                temporaryName = CompletionAckTemporaryName,
                bytes = recoveryCompletionAckMarker
            )
            deleteJob(jobId)
        }
    }

    /**
     * Holds to the same rules as the cancellation marker: wrong length throws, wrong content gives
     * false.
     */
    fun isCompletionAcknowledged(jobId: String): Boolean {
        requireValidRecoveryJobId(jobId)
        val marker = File(jobDirectory(jobId), CompletionAckName)
        if (!marker.exists()) return false
        require(marker.isFile && marker.length() == recoveryCompletionAckMarker.size.toLong()) {
            "accepted_attachment_completion_ack_invalid"
        }
        return marker.readBytes().contentEquals(recoveryCompletionAckMarker)
    }

    /**
     * Resolves a spool file inside the job directory. The name must match source-NNN.ext or
     * prepared-NNN.ext, so "../x" fails, and the canonical-parent check refuses a name that
     * resolves elsewhere through a link.
     */
    fun jobFile(jobId: String, relativeName: String): File {
        requireValidRecoveryJobId(jobId)
        requireSafeRecoveryRelativeName(relativeName)
        val directory = jobDirectory(jobId).canonicalFile
        return File(directory, relativeName).canonicalFile.also {
            require(it.parentFile == directory) { "accepted_attachment_spool_path" }
        }
    }

    /**
     * Index 1000 pads to "1000", which the three-digit name pattern rejects, so jobFile throws for
     * indices above 999.
     */
    fun expectedSourceFile(jobId: String, itemIndex: Int, extensionHint: String?): File {
        return jobFile(jobId, recoverySourceName(itemIndex, extensionHint))
    }

    fun expectedPreparedFile(jobId: String, itemIndex: Int, extensionHint: String?): File {
        return jobFile(jobId, recoveryPreparedName(itemIndex, extensionHint))
    }

    /**
     * Spools a content URI into the job's source file. The target must not exist yet; the copy is
     * capped at 4 GiB, and the per-job and root caps are checked just before the final rename.
     */
    fun copyUriToSource(
        context: Context,
        jobLock: ChatAcceptedAttachmentJobLock,
        itemIndex: Int,
        uri: Uri,
        extensionHint: String?
    ): File {
        val jobId = jobLock.jobId
        require(uri.scheme.equals("content", true)) { "accepted_attachment_source_scheme" }
        val target = jobFile(jobId, recoverySourceName(itemIndex, extensionHint))
        // openInputStream returning null becomes an IllegalStateException, and the partial
        // temporary file is removed by atomicSpoolWrite.
        atomicSpoolWrite(target) { output ->
            context.applicationContext.contentResolver.openInputStream(uri)?.use { input ->
                copyBounded(input, output)
            } ?: error("accepted_attachment_source_unreadable")
        }
        return target
    }

    /**
     * First tries a hard link from the camera cache into the job directory, which copies no data
     * and leaves the camera file in place. If Os.link fails for any reason, it falls back to a
     * bounded byte copy. It returns the target either way.
     */
    fun moveOrCopyCameraToSource(
        context: Context,
        jobLock: ChatAcceptedAttachmentJobLock,
        itemIndex: Int,
        cameraFile: File,
        extensionHint: String?
    ): File {
        val jobId = jobLock.jobId
        val cameraRoot = File(context.applicationContext.cacheDir, "alnemex-camera").canonicalFile
        val source = cameraFile.canonicalFile
        // The camera file must sit directly inside cacheDir/alnemex-camera. Nested or linked paths
        // elsewhere are refused.
        require(source.parentFile == cameraRoot) { "accepted_attachment_camera_source_path" }
        // Zero-length files and files above 4 GiB are refused.
        require(source.isFile && source.length() in 1L..4_294_967_296L) {
            "accepted_attachment_camera_source_invalid"
        }
        val target = jobFile(jobId, recoverySourceName(itemIndex, extensionHint))
        val temporary = File(target.parentFile, "${target.name}.part")
        // Removes a leftover .part from an earlier attempt, because Os.link fails when the new
        // name already exists.
        runCatching { temporary.delete() }
        val linked = runCatching {
            Os.link(source.absolutePath, temporary.absolutePath)
            true
        }.getOrDefault(false)
        if (!linked) {
            atomicSpoolWrite(target) { output ->
                source.inputStream().use { input -> copyBounded(input, output) }
            }
            return target
        }
        // The linked data is fsynced before the capacity checks and rename in
        // finalizeSpoolTemporary, which deletes the link if a cap is exceeded.
        fsyncFile(temporary)
        finalizeSpoolTemporary(target, temporary)
        return target
    }

    /**
     * Places a prepared file for the item. A source that already is the target is returned
     * unchanged; a source inside the same job directory is hard-linked; anything else, or a failed
     * link, is copied with the 4 GiB bound.
     */
    fun moveOrCopyPrepared(
        jobLock: ChatAcceptedAttachmentJobLock,
        itemIndex: Int,
        source: File,
        extensionHint: String?
    ): File {
        val jobId = jobLock.jobId
        val recoveryRoot = jobDirectory(jobId).canonicalFile
        val canonicalSource = source.canonicalFile
        require(canonicalSource.isFile && canonicalSource.length() in 1L..4_294_967_296L) {
            "accepted_attachment_prepared_source_invalid"
        }
        val target = jobFile(jobId, recoveryPreparedName(itemIndex, extensionHint))
        // For example, a processor that wrote straight to prepared-003.mp4 gets that file back
        // without a link or copy.
        if (canonicalSource == target.canonicalFile) return target
        val temporary = File(recoveryRoot, "${target.name}.part")
        runCatching { temporary.delete() }
        if (canonicalSource.parentFile == recoveryRoot) {
            val linked = runCatching {
                Os.link(canonicalSource.absolutePath, temporary.absolutePath)
                true
            }.getOrDefault(false)
            if (linked) {
                fsyncFile(temporary)
                finalizeSpoolTemporary(target, temporary)
                return target
            }
        }
        atomicSpoolWrite(target) { output ->
            canonicalSource.inputStream().use { input -> copyBounded(input, output) }
        }
        return target
    }

    /**
     * Limit 0 or below becomes 1 and values above 281 become 281. Names come back in lexical
     * order, so the same calls return the same first jobs.
     */
    fun listJobIds(limit: Int = 280): List<String> {
        val boundedLimit = limit.coerceIn(1, 281)
        return allRecoveryJobIds()
            .take(boundedLimit)
            .toList()
    }

    /**
     * The upload id must have the same UUID form as a job id. Every job is read, unreadable ones
     * are skipped, and the first match in job-id order is returned.
     */
    fun findByUploadId(uploadId: String): ChatAcceptedAttachmentRecoveryManifest? {
        require(recoveryOpaqueIdPattern.matches(uploadId))
        return allRecoveryJobIds()
            .mapNotNull { runCatching { read(it) }.getOrNull() }
            .firstOrNull { manifest -> manifest.items.any { it.uploadId == uploadId } }
    }

    /**
     * Union of upload ids across every readable manifest; jobs that fail to read add nothing.
     */
    fun allUploadIds(): Set<String> =
        allRecoveryJobIds()
            .mapNotNull { runCatching { read(it) }.getOrNull() }
            .flatMapTo(mutableSetOf()) { manifest -> manifest.items.map(ChatAcceptedAttachmentRecoveryItem::uploadId) }

    /**
     * active holds non-terminal jobs, most recently updated first, with ties broken by accept time
     * and then job id. terminal holds terminal jobs whose completion has not been published or
     * acknowledged. An acknowledgement check that throws is treated as not acknowledged, so the
     * job stays a candidate.
     */
    fun startupRecoveryCandidates(): ChatAcceptedAttachmentStartupRecoveryCandidates {
        val manifests = allRecoveryJobIds().mapNotNull { jobId ->
            runCatching { read(jobId) }.getOrNull()
        }.toList()
        return ChatAcceptedAttachmentStartupRecoveryCandidates(
            active = manifests
                .asSequence()
                .filterNot { manifest -> manifest.isTerminal }
                .sortedWith(
                    compareByDescending<ChatAcceptedAttachmentRecoveryManifest> { it.updatedAtMillis }
                        .thenBy { it.acceptedAtMillis }
                        .thenBy { it.jobId }
                )
                .toList(),
            terminal = manifests
                .asSequence()
                .filter { manifest -> manifest.isTerminal && manifest.completionPublishedAtMillis == null }
                .filterNot { manifest ->
                    runCatching { isCompletionAcknowledged(manifest.jobId) }.getOrDefault(false)
                }
                .sortedWith(
                    compareByDescending<ChatAcceptedAttachmentRecoveryManifest> { it.updatedAtMillis }
                        .thenBy { it.jobId }
                )
                .toList()
        )
    }

    /**
     * Only directories whose names match the job-id pattern count; staging directories and marker
     * files are ignored. Sorting gives a stable order for take().
     */
    private fun allRecoveryJobIds(): Sequence<String> =
        rootDirectory
            .listFiles()
            .orEmpty()
            .asSequence()
            .filter { directory -> directory.isDirectory }
            .map { it.name }
            .filter { recoveryOpaqueIdPattern.matches(it) }
            .sorted()

    /**
     * A job counts as deleted only when both its directory and its root-level pending cancellation
     * marker are gone. A missing directory or marker counts as already removed, and the root is
     * fsynced only after both succeed.
     */
    fun deleteJob(jobId: String): Boolean {
        requireValidRecoveryJobId(jobId)
        val directory = jobDirectory(jobId)
        val rootCanonical = rootDirectory.canonicalFile
        val jobDeleted = !directory.exists() || run {
            val canonicalDirectory = directory.canonicalFile
            // Refuses to delete a job path that resolves outside the root, as through a symlinked
            // job directory.
            require(canonicalDirectory.parentFile == rootCanonical) { "accepted_attachment_delete_path" }
            deleteRecoveryTree(canonicalDirectory)
        }
        val pendingMarker =
            File(rootCanonical, recoveryPendingCancellationName(jobId))
        val cancelDeleted =
            !pendingMarker.exists() || pendingMarker.delete()
        val deleted = jobDeleted && cancelDeleted
        if (deleted) fsyncDirectory(rootCanonical)
        return deleted
    }

    /**
     * Three bounded passes. Under the capacity lock, staging directories older than one day, then
     * pending cancellation markers older than one day whose job directory is gone, at most 32 of
     * each. Then, outside that lock, up to 32 job directories, oldest modification time first,
     * each handled only when its job lock can be taken.
     */
    fun cleanupBounded() {
        // Clamped to at least 1 so a zero or negative clock still gives a positive reference time.
        val now = nowMillis().coerceAtLeast(1L)
        withCapacityLock {
            rootDirectory.listFiles()
                .orEmpty()
                .asSequence()
                .filter { it.isDirectory }
                .filter { recoveryPreacceptDirectoryPattern.matches(it.name) }
                .filter { now - it.lastModified() > 86_400_000L }
                .take(32)
                .forEach { runCatching { deleteRecoveryTree(it) } }
            rootDirectory.listFiles()
                .orEmpty()
                .asSequence()
                .filter { it.isFile }
                .filter { recoveryPendingCancellationPattern.matches(it.name) }
                .filter { marker ->
                    val jobId = recoveryPendingCancellationPattern.matchEntire(marker.name)
                        ?.groupValues?.getOrNull(1)
                    // A pending marker whose job directory still exists is kept whatever its age;
                    // deleteJob removes it together with the job.
                    jobId != null &&
                        !jobDirectory(jobId).exists() &&
                        now - marker.lastModified() > 86_400_000L
                }
                .take(32)
                .forEach { marker -> runCatching { marker.delete() } }
        }
        // This pass runs outside the capacity lock because update and the deletes below do not
        // take it. A job whose lock is busy is skipped until a later run.
        rootDirectory.listFiles()
            .orEmpty()
            .asSequence()
            .filter { it.isDirectory }
            .filter { recoveryOpaqueIdPattern.matches(it.name) }
            .sortedBy { it.lastModified() }
            .take(32)
            .forEach { directory ->
                val jobId = directory.name
                val cleanupLock = tryJobLock(jobId) ?: return@forEach
                cleanupLock.use {
                    val manifest = runCatching { read(jobId) }.getOrNull()
                    // Age is measured from the manifest's updatedAtMillis, falling back to the
                    // directory's modification time when the manifest cannot be read.
                    val age = now - (manifest?.updatedAtMillis ?: directory.lastModified())
                    if (manifest == null) {
                        // Unreadable jobs are dropped after one day.
                        if (age > 86_400_000L) deleteJob(jobId)
                        return@use
                    }
                    // A terminal job whose completion was acknowledged is deleted at once,
                    // whatever its age.
                    if (
                        manifest.isTerminal &&
                        runCatching { isCompletionAcknowledged(jobId) }.getOrDefault(false)
                    ) {
                        deleteJob(jobId)
                        return@use
                    }
                    // Published completions are kept for seven days.
                    if (
                        manifest.isTerminal &&
                        manifest.completionPublishedAtMillis != null &&
                        now - manifest.completionPublishedAtMillis > 604_800_000L
                    ) {
                        deleteJob(jobId)
                        return@use
                    }
                    // Unfinished jobs expire after fourteen days unless a publish was attempted.
                    val refreshed = if (
                        !manifest.isTerminal &&
                        age > 1_209_600_000L &&
                        manifest.items.none { it.checkpoint == ChatAcceptedAttachmentCheckpoint.PublishAttempted }
                    ) update(cleanupLock) { current ->
                        current.copy(items = current.items.map { item ->
                            if (item.checkpoint.isTerminal) item else item.copy(
                                checkpoint = ChatAcceptedAttachmentCheckpoint.Expired,
                                lastFailureClass = "Expired"
                            )
                        })
                    } else manifest
                    // refreshed, not the manifest read earlier, decides compaction, so an expiry
                    // written in this pass is taken into account.
                    if (refreshed.isTerminal) compactTerminalSpoolFiles(directory, refreshed)
                    // Runs for every job kept by the checks above, terminal or not.
                    cleanupUnreferencedFiles(directory, refreshed, now)
                }
            }
    }

    /**
     * Counts every regular file in the job directory except manifest, lock and the two markers, so
     * .part temporaries, including a leftover manifest.enc.part, add to the total.
     */
    internal fun totalSpoolBytes(jobId: String): Long {
        requireValidRecoveryJobId(jobId)
        return jobDirectory(jobId).listFiles().orEmpty().asSequence()
            .filter { it.isFile }
            .filterNot { it.name in setOf(ManifestName, LockName, CancellationName, CompletionAckName) }
            .sumOf { it.length() }
    }

    private fun writeManifest(manifest: ChatAcceptedAttachmentRecoveryManifest) {
        writeManifestToDirectory(manifest, jobDirectory(manifest.jobId))
    }

    /**
     * Writes the marker bytes to a temporary name with sync, renames it over the target and fsyncs
     * the directory. When the target already holds identical bytes it returns without writing.
     */
    private fun writeDurableMarker(
        directory: File,
        targetName: String,
        temporaryName: String,
        bytes: ByteArray
    ) {
        val target = File(directory, targetName)
        if (target.isFile && target.readBytes().contentEquals(bytes)) return
        val temporary = File(directory, temporaryName)
        runCatching { temporary.delete() }
        FileOutputStream(temporary, false)
            .use { output ->
                output.write(bytes)
                output.fd.sync()
            }
        Os.rename(temporary.absolutePath, target.absolutePath)
        fsyncDirectory(directory)
    }

    /**
     * Plaintext and sealed envelope must both be between 1 byte and 1 MiB. The sealed bytes are
     * synced to a temporary file, renamed over manifest.enc and the directory is fsynced.
     */
    private fun writeManifestToDirectory(
        manifest: ChatAcceptedAttachmentRecoveryManifest,
        directory: File
    ) {
        // Creates the directory when missing, which covers a fresh staging directory as well as an
        // existing job directory.
        ensureRecoveryDirectory(directory)
        val plaintext = ChatAcceptedAttachmentRecoveryManifestCodec.encode(manifest)
            .toByteArray(Charsets.UTF_8)
        require(plaintext.size in 1..1_048_576) { "accepted_attachment_manifest_size" }
        val envelope = cipher.seal(manifest.jobId, plaintext)
        require(envelope.size in 1..1_048_576) {
            "accepted_attachment_sealed_manifest_size"
        }
        val target = File(directory, ManifestName)
        val temporary = File(directory, TemporaryManifestName)
        FileOutputStream(temporary, false).use { output ->
            output.write(envelope)
            output.fd.sync()
        }
        Os.rename(temporary.absolutePath, target.absolutePath)
        fsyncDirectory(directory)
    }

    /**
     * Spools a content URI into a staging directory. The remaining capacity is computed once
     * before copying and passed to copyBounded as the byte limit.
     */
    private fun atomicPreacceptSpoolWrite(context: Context, uri: Uri, target: File) {
        require(uri.scheme.equals("content", true) && !target.exists())
        val directory = requireNotNull(target.parentFile)
        val temporary = File(directory, "${target.name}.part")
        runCatching { temporary.delete() }
        try {
            // With 2 GiB already in this staging directory and 7 GiB across the root, the limit is
            // min(4 GiB, 4 GiB, 1 GiB) = 1 GiB.
            val remainingBytes = remainingPreacceptSpoolCapacity(directory)
            require(remainingBytes > 0L) { "accepted_attachment_spool_capacity" }
            temporary.outputStream().use { output ->
                context.contentResolver.openInputStream(uri)?.use { input ->
                    copyBounded(input, output, remainingBytes)
                } ?: error("accepted_attachment_source_unreadable")
                output.fd.sync()
            }
            // copyBounded already refuses an empty stream, so this mostly enforces the 4 GiB
            // per-file ceiling after the write.
            require(temporary.length() in 1L..4_294_967_296L)
            Os.rename(temporary.absolutePath, target.absolutePath)
            fsyncDirectory(directory)
        } catch (cause: Throwable) {
            runCatching { temporary.delete() }
            throw cause
        }
    }

    /**
     * Pre-stages a camera file by copying, never linking. The source must sit directly in
     * cacheDir/alnemex-camera, stays in place, and must fit in the remaining capacity before any
     * copy starts.
     */
    private fun atomicPreacceptCameraSpoolWrite(
        context: Context,
        source: File,
        target: File
    ) {
        val cameraRoot = File(context.applicationContext.cacheDir, "alnemex-camera").canonicalFile
        val canonicalSource = source.canonicalFile
        require(canonicalSource.parentFile == cameraRoot) { "accepted_attachment_camera_source_path" }
        require(canonicalSource.isFile && canonicalSource.length() in 1L..4_294_967_296L) {
            "accepted_attachment_camera_source_invalid"
        }
        require(!target.exists())
        val directory = requireNotNull(target.parentFile)
        val temporary = File(directory, "${target.name}.part")
        runCatching { temporary.delete() }
        try {
            val remainingBytes = remainingPreacceptSpoolCapacity(directory)
            // A source larger than the remaining capacity is refused before any byte is written;
            // the bounded copy still guards against the file growing during the copy.
            require(canonicalSource.length() <= remainingBytes) {
                "accepted_attachment_spool_capacity"
            }
            temporary.outputStream().use { output ->
                canonicalSource.inputStream().use { input ->
                    copyBounded(input, output, remainingBytes)
                }
                output.fd.sync()
            }
            val copiedBytes = temporary.length()
            require(copiedBytes in 1L..4_294_967_296L)
            Os.rename(temporary.absolutePath, target.absolutePath)
            fsyncDirectory(directory)
        } catch (cause: Throwable) {
            runCatching { temporary.delete() }
            throw cause
        }
    }

    // Bounded by the 4 GiB file cap, the 6 GiB job cap and the 8 GiB root cap.
    private fun remainingPreacceptSpoolCapacity(directory: File): Long =
        minOf(
            4_294_967_296L,
            minOf(
                (6_442_450_944L - directorySpoolBytes(directory)).coerceAtLeast(0L),
                (8_589_934_592L - totalRootSpoolBytes()).coerceAtLeast(0L)
            )
        )

    /**
     * Sums regular files while skipping the seven manifest, lock and marker names. A directory
     * with manifest.enc plus a 3 MiB source-000.jpg and a 1 MiB source-001.png gives 4 MiB.
     */
    private fun directorySpoolBytes(directory: File): Long {
        var total = 0L
        directory.listFiles().orEmpty().forEach { child ->
            if (!child.isFile || child.name in setOf(
                    ManifestName,
                    TemporaryManifestName,
                    LockName,
                    CancellationName,
                    CancellationTemporaryName,
                    CompletionAckName,
                    CompletionAckTemporaryName
                )
            ) {
                return@forEach
            }
            total += child.length()
        }
        return total
    }

    /**
     * The writer fills a fresh temporary; the data is synced, checked to be 1 byte to 4 GiB, then
     * handed to finalizeSpoolTemporary. On any failure the temporary is removed and the error
     * rethrown, and the target must not exist beforehand.
     */
    private fun atomicSpoolWrite(target: File, writer: (FileOutputStream) -> Unit) {
        require(!target.exists()) { "accepted_attachment_spool_exists" }
        val directory = requireNotNull(target.parentFile)
        val temporary = File(directory, "${target.name}.part")
        runCatching { temporary.delete() }
        try {
            FileOutputStream(temporary, false).use { output ->
                writer(output)
                output.fd.sync()
            }
            val copied = temporary.length()
            require(copied in 1L..4_294_967_296L) { "accepted_attachment_spool_size" }
            finalizeSpoolTemporary(target, temporary)
        } catch (cause: Throwable) {
            runCatching { temporary.delete() }
            throw cause
        }
    }

    /**
     * The job and root caps are checked under the capacity lock right before the rename, so
     * concurrent spools in other jobs cannot both pass on stale totals. The temporary still counts
     * toward those totals at this point. The parent directory name must be a valid job id, so this
     * applies only to files inside job directories.
     */
    private fun finalizeSpoolTemporary(target: File, temporary: File) {
        try {
            withCapacityLock {
                require(totalSpoolBytes(target.parentFile.name) <= 6_442_450_944L) {
                    "accepted_attachment_job_bytes"
                }
                require(totalRootSpoolBytes() <= 8_589_934_592L) {
                    "accepted_attachment_root_bytes"
                }
                Os.rename(temporary.absolutePath, target.absolutePath)
                fsyncDirectory(requireNotNull(target.parentFile))
            }
        } catch (cause: Throwable) {
            runCatching { temporary.delete() }
            throw cause
        }
    }

    /**
     * The synchronized block serializes threads in this process, and the FileChannel lock on
     * capacity.lock serializes other processes. Append mode creates the lock file when missing
     * without truncating it. Release and close errors are swallowed so they cannot mask the
     * block's own result or exception.
     */
    private fun <T> withCapacityLock(block: () -> T): T = synchronized(recoveryProcessCapacityLock) {
        val lockFile = File(rootDirectory, CapacityLockName)
        val output = FileOutputStream(lockFile, true)
        val lock = output.channel.lock()
        try {
            block()
        } finally {
            runCatching { lock.release() }
            runCatching { output.close() }
        }
    }

    /**
     * Scans one level into job and staging directories only. Files under other root entries and
     * root-level markers are not counted, while .part spool temporaries are.
     */
    internal fun totalRootSpoolBytes(): Long = rootDirectory.listFiles().orEmpty().asSequence()
        .filter { it.isDirectory }
        .filter { child ->
            recoveryOpaqueIdPattern.matches(child.name) ||
                recoveryPreacceptDirectoryPattern.matches(child.name)
        }
        .flatMap { directory ->
            directory.listFiles().orEmpty().asSequence()
                .filter { it.isFile }
                .filterNot {
                    it.name in setOf(
                        ManifestName,
                        TemporaryManifestName,
                        LockName,
                        CancellationName,
                        CancellationTemporaryName,
                        CompletionAckName,
                        CompletionAckTemporaryName
                    )
                }
        }
        .sumOf(File::length)

    /**
     * Copies in 64 KiB chunks and checks the running total before each write. With a 100-byte
     * limit, reads of 64 and then 64 bytes give 128 and throw before the second chunk is written.
     * An empty stream throws after the loop.
     */
    private fun copyBounded(
        input: InputStream,
        output: FileOutputStream,
        maximumBytes: Long = 4_294_967_296L
    ) {
        require(maximumBytes in 1L..4_294_967_296L)
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            require(total <= maximumBytes) { "accepted_attachment_source_too_large" }
            output.write(buffer, 0, read)
        }
        require(total > 0L) { "accepted_attachment_source_empty" }
    }

    /**
     * Keeps the manifest, lock and marker files plus every source and prepared path named by any
     * item. Other regular files, such as stray .part temporaries, are deleted once older than one
     * hour, at most 32 per call, and a failed delete is ignored.
     */
    private fun cleanupUnreferencedFiles(
        directory: File,
        manifest: ChatAcceptedAttachmentRecoveryManifest,
        now: Long
    ) {
        val referenced = buildSet {
            add(ManifestName); add(LockName); add(CancellationName); add(CompletionAckName)
            manifest.items.forEach { item ->
                item.sourceRelativePath?.let(::add)
                item.preparedRelativePath?.let(::add)
            }
        }
        directory.listFiles().orEmpty().asSequence()
            .filter { it.isFile }
            .filterNot { it.name in referenced }
            .filter { now - it.lastModified() > 60L * 60L * 1_000L }
            .take(32)
            .forEach { orphan -> runCatching { orphan.delete() } }
    }

    private fun compactTerminalSpoolFiles(
        directory: File,
        manifest: ChatAcceptedAttachmentRecoveryManifest
    ) {
        // Removes the source and prepared files a terminal manifest still names,
        // staying inside the job directory.
        check(manifest.isTerminal)
        // Paths shared by several items are deleted once. The manifest still names them afterward,
        // and cleanupUnreferencedFiles treats named paths as referenced.
        manifest.items
            .asSequence()
            .flatMap { listOf(it.sourceRelativePath, it.preparedRelativePath).asSequence() }
            .filterNotNull()
            .distinct()
            .forEach { relativeName ->
                val file = File(directory, relativeName)
                runCatching {
                    // A name that fails the pattern or resolves outside the directory is skipped
                    // silently, since runCatching swallows the error.
                    requireSafeRecoveryRelativeName(relativeName)
                    if (
                        file.isFile &&
                        file.canonicalFile.parentFile == directory.canonicalFile
                    ) file.delete()
                }
            }
    }

    /**
     * Validating the id first keeps separators and dot segments out of the path, so the job
     * directory is always a direct child of the root.
     */
    private fun jobDirectory(jobId: String): File {
        requireValidRecoveryJobId(jobId)
        return File(rootDirectory, jobId)
    }

    /**
     * File names used inside each job directory, plus the capacity lock in the root.
     */
    private companion object {
        const val RecoveryRootName = "alnemex-accepted-attachment-v1"
        const val ManifestName = "manifest.enc"
        const val TemporaryManifestName = "manifest.enc.part"
        const val LockName = "job.lock"
        const val CancellationName = "cancel.request"
        const val CancellationTemporaryName = "cancel.request.part"
        const val CompletionAckName = "completion.ack"
        const val CompletionAckTemporaryName = "completion.ack.part"
        const val CapacityLockName = "capacity.lock"
    }
}

private const val recoveryRootDirectoryName = "alnemex-accepted-attachment-v1"

private const val cameraCacheDirectoryName = "alnemex-camera"

private const val recoveryManifestSchema = "alnemex-accepted-attachment-v1"

private const val recoveryCipherSchema = "alnemex-accepted-attachment-sealed-v1"

private const val recoveryCipherTransformation = "AES/GCM/NoPadding"

private const val recoveryKeyAlias = "alnemex_chat_accepted_attachment_v1"

private const val recoveryAndroidKeyStore = "AndroidKeyStore"

private const val recoveryGcmTagBits = 128

private const val recoveryGcmNonceBytes = 12

private const val recoveryCopyBufferBytes = 64 * 1024

private const val recoveryManifestFileName = "manifest.enc"

private const val recoveryManifestTemporaryFileName = "manifest.enc.part"

private const val recoveryLockFileName = "job.lock"

private const val recoveryCancellationFileName = "cancel.request"

private const val maxRecoveryItemsPerBatch = 50

/**
 * listJobIds defaults to this value, and create uses it with a strict less-than, so at most 280
 * job and staging directories can exist after a successful create.
 */
internal const val maxRecoveryTotalJobCount = 280

/**
 * Unfinished jobs plus staging reservations must stay below this count when a job is created.
 */
private const val maxRecoveryActiveJobCount = 24

/**
 * 6 * 1024^3 = 6_442_450_944, the same per-job value written out as a literal in the class.
 */
internal const val maxRecoveryJobBytes = 6L * 1024 * 1024 * 1024

/**
 * 8 * 1024^3 = 8_589_934_592, the same root value written out as a literal in the class.
 */
internal const val maxRecoveryRootBytes = 8L * 1024 * 1024 * 1024

private const val maxRecoveryItemBytes = 4L * 1024 * 1024 * 1024

private const val maxRecoverySourceUriLength = 8 * 1024

private const val maxRecoveryTargetLength = 256

private const val maxRecoveryAddressLength = 160

private const val maxRecoveryDurableReferenceLength = 512

private const val maxRecoveryFileNameLength = 512

private const val maxRecoveryMimeTypeLength = 160

private const val maxRecoveryExtensionLength = 12

private const val acceptedAttachmentExpiredFailureClass = "Expired"

private const val maxRecoveryManifestBytes = 1024 * 1024

private const val maxRecoveryCleanupScanCount = 32

private const val maxRecoveryOrphanDeletesPerScan = 32

private const val maxRecoveryRelayPayloadChars = 256 * 1024

/**
 * 1_048_576 * 3 / 4 = 786_432 characters.
 */
private const val maxRecoveryManifestChars = maxRecoveryManifestBytes * 3 / 4

private const val maxRecoveryVoiceWaveformBars = 256

/**
 * 24 * 60 * 60 * 1000 = 86_400_000 milliseconds.
 */
private const val maxRecoveryVoiceDurationMillis = 24 * 60 * 60 * 1000

private const val maxRecoveryCameraPathLength = 4096

private const val recoveryUnreadableOrphanTtlMillis = 24L * 60 * 60 * 1000

/**
 * 14 days = 1_209_600_000 ms, the same expiry used in cleanupBounded; the one-day, one-hour and
 * seven-day constants around it likewise equal 86_400_000, 3_600_000 and 604_800_000.
 */
private const val recoveryActiveJobTtlMillis = 14L * 24 * 60 * 60 * 1000

private const val recoveryUnreferencedFileTtlMillis = 60L * 60 * 1000

private const val recoveryTerminalHandoffTtlMillis = 7L * 24 * 60 * 60 * 1000

private const val recoveryCancellationTemporaryFileName =
    "cancel.request.part"

private const val recoveryCompletionAckFileName = "completion.ack"

private const val recoveryCompletionAckTemporaryFileName =
    "completion.ack.part"

private const val recoveryCapacityLockFileName = "capacity.lock"

/**
 * Markers are compared byte for byte, and these ten bytes are also the required marker length.
 */
internal val recoveryCancellationMarker =
    "cancel-v1\n".toByteArray(Charsets.US_ASCII)

/**
 * Eighteen bytes, which is also the length isCompletionAcknowledged requires.
 */
internal val recoveryCompletionAckMarker =
    "completion-ack-v1\n".toByteArray(Charsets.US_ASCII)

/**
 * Lowercase hex in 8-4-4-4-12 groups, 36 characters; uppercase ids are rejected.
 */
internal val recoveryOpaqueIdPattern =
    Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

internal val recoveryStableFastIdPattern =
    Regex("^fast_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

internal val recoveryStableGroupEventIdPattern =
    Regex("^group_msg_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

internal val recoveryBindingHashPattern = Regex("^[0-9a-f]{64}$")

/**
 * Names must be source- or prepared-, exactly three digits, a dot and 1 to 12 lowercase letters or
 * digits, matching what normalizedRecoveryExtension produces.
 */
private val recoveryRelativeNamePattern =
    Regex("^(source|prepared)-[0-9]{3}\\.[a-z0-9]{1,12}$")

internal val recoveryFailureClassPattern = Regex("^[A-Za-z0-9_.]{1,160}$")

/**
 * Accepts any 36 characters of hex digits and hyphens, a looser form than the job-id pattern.
 */
internal val recoveryPreacceptDirectoryPattern = Regex("^\\.accept-[0-9a-f-]{36}\\.part$")

/**
 * Group 1 captures the job id so cleanupBounded can find the marker's job directory.
 */
internal val recoveryPendingCancellationPattern =
    Regex("^\\.cancel-([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\\.request$")

internal val recoveryKeyResolutionLock = Any()

/**
 * One monitor shared by every store instance in the process, so two instances over the same root
 * also serialize.
 */
internal val recoveryProcessCapacityLock = Any()

internal fun ChatAcceptedAttachmentOwner.toJson(): JSONObject =
    JSONObject()
        .put("address", address)
        .put("binding_hash", bindingHash)
        .put("revision", revision)

/**
 * getString and getLong throw JSONException when a key is missing, so all three owner fields are
 * required.
 */
internal fun JSONObject.toRecoveryOwner(): ChatAcceptedAttachmentOwner =
    ChatAcceptedAttachmentOwner(
        address = getString("address"),
        bindingHash = getString("binding_hash"),
        revision = getLong("revision"),
    )

internal fun ChatWalletProvenance.toJson(): JSONObject =
    JSONObject()
        .put("address", address)
        .put("public_key", publicKeyHex)
        .put("network", network)
        .put("created_at", createdAtMillis)

internal fun JSONObject.toRecoveryWalletProvenance(): ChatWalletProvenance =
    ChatWalletProvenance(
        address = getString("address"),
        publicKeyHex = getString("public_key"),
        network = getString("network"),
        createdAtMillis = getLong("created_at"),
    )

internal fun ConversationEntity.toRecoveryJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("peer", peerAddress)
        .put("alias", alias)
        .put("created_at", createdAtMillis)
        .put("last_message_at", lastMessageAtMillis)

/**
 * alias and last_message_at may be absent or JSON null and decode to null; id, peer and created_at
 * are required.
 */
internal fun JSONObject.toRecoveryConversation(): ConversationEntity =
    ConversationEntity(
        id = getString("id"),
        peerAddress = getString("peer"),
        alias = optNullableRecoveryString("alias"),
        createdAtMillis = getLong("created_at"),
        lastMessageAtMillis = optNullableRecoveryLong("last_message_at"),
    )

internal fun AlneMexReplyReferenceSnapshot.toRecoveryJson(): JSONObject =
    JSONObject()
        .put("target", targetTxId)
        .put("text", quotedText)
        .put("kind", quotedAttachmentKind)
        .put("name", quotedAttachmentName)
        .put("sender", quotedSenderAddress)
        .put("created_at", quotedCreatedAtMillis)
        .put("duration", quotedDurationSeconds)
        .put("thumbnail", quotedThumbnailBase64)

/**
 * Requires a non-blank target and a thumbnail of at most 32 * 1024 = 32_768 characters; either
 * failure throws IllegalArgumentException.
 */
internal fun JSONObject.toRecoveryReplySnapshot(): AlneMexReplyReferenceSnapshot {
    val snapshot = AlneMexReplyReferenceSnapshot(
        targetTxId = getString("target"),
        quotedText = optNullableRecoveryString("text"),
        quotedAttachmentKind = optNullableRecoveryString("kind"),
        quotedAttachmentName = optNullableRecoveryString("name"),
        quotedSenderAddress = optNullableRecoveryString("sender"),
        quotedCreatedAtMillis = optNullableRecoveryLong("created_at"),
        quotedDurationSeconds = optNullableRecoveryDouble("duration"),
        quotedThumbnailBase64 = optNullableRecoveryString("thumbnail"),
    )
    require(snapshot.targetTxId.isNotBlank())
    require((snapshot.quotedThumbnailBase64.orEmpty()).length <= 32 * 1024)
    return snapshot
}

/**
 * In org.json, put with a null value removes the key, so nullable fields are simply absent from
 * the JSON and decode back to null through the optNullable helpers.
 */
internal fun ChatAcceptedAttachmentRecoveryItem.toJson(): JSONObject =
    JSONObject()
        .put("upload_id", uploadId)
        .put("index", index)
        .put("source_uri", sourceUri)
        .put("camera_source", cameraSourcePath)
        .put("camera_kind", cameraKind?.name)
        .put("grant", persistableGrantTaken)
        .put("file_name", fileName)
        .put("mime_type", mimeType)
        .put("size", sizeBytes)
        .put("source_path", sourceRelativePath)
        .put("prepared_path", preparedRelativePath)
        .put("prepared_name", preparedFileName)
        .put("prepared_mime", preparedMimeType)
        .put("prepared_size", preparedSizeBytes)
        .put("quality", qualityTier)
        .put("created_at", stableCreatedAtMillis)
        .put("fast_id", stableFastMessageId)
        .put("group_event_id", stableGroupEventId)
        .put("relay_payload", relayPayload)
        .put("durable_reference", durableReference)
        .put("checkpoint", checkpoint.wireValue)
        .put("capture_session_id", captureSessionId)
        .put("camera_published_uri", cameraPublishedUri)
        .put("camera_published", cameraPublished)
        .put("last_failure", lastFailureClass)
        .put(
            "voice_duration_ms",
            voiceDurationMillis,
        )
        .put(
            "voice_waveform",
            voiceWaveformBars?.let { JSONArray(it) },
        )
        .put("visual_width_px", visualWidthPx)
        .put("visual_height_px", visualHeightPx)
        .put("handoff_batch_id", handoffBatchId)
        .put("handoff_batch_index", handoffBatchIndex)
        .put("handoff_batch_size", handoffBatchSize)

/**
 * Missing batch fields default to a single-item batch: handoffBatchId falls back to the upload id,
 * index 0 and size 1. A missing camera_published reads as false, and an unknown checkpoint wire
 * value throws.
 */
internal fun JSONObject.toRecoveryItem(): ChatAcceptedAttachmentRecoveryItem =
    ChatAcceptedAttachmentRecoveryItem(
        uploadId = getString("upload_id"),
        index = getInt("index"),
        sourceUri = optNullableRecoveryString("source_uri"),
        cameraSourcePath = optNullableRecoveryString("camera_source"),
        cameraKind = optNullableRecoveryString("camera_kind")
            ?.let(::decodeChatCameraCaptureKind),
        persistableGrantTaken = getBoolean("grant"),
        fileName = getString("file_name"),
        mimeType = getString("mime_type"),
        sizeBytes = optNullableRecoveryLong("size"),
        sourceRelativePath = optNullableRecoveryString("source_path"),
        preparedRelativePath = optNullableRecoveryString("prepared_path"),
        preparedFileName = optNullableRecoveryString("prepared_name"),
        preparedMimeType = optNullableRecoveryString("prepared_mime"),
        preparedSizeBytes = optNullableRecoveryLong("prepared_size"),
        qualityTier = optNullableRecoveryString("quality"),
        stableCreatedAtMillis = getLong("created_at"),
        stableFastMessageId = getString("fast_id"),
        stableGroupEventId = getString("group_event_id"),
        relayPayload = optNullableRecoveryString("relay_payload"),
        durableReference = optNullableRecoveryString("durable_reference"),
        checkpoint = ChatAcceptedAttachmentCheckpoint.fromWireValue(
            getString("checkpoint"),
        ) ?: error("accepted_attachment_checkpoint"),
        captureSessionId = optNullableRecoveryString("capture_session_id"),
        cameraPublishedUri = optNullableRecoveryString("camera_published_uri"),
        cameraPublished = optBoolean("camera_published", false),
        lastFailureClass = optNullableRecoveryString("last_failure"),
        voiceDurationMillis = optNullableRecoveryLong("voice_duration_ms")?.toInt(),
        voiceWaveformBars = optJSONArray("voice_waveform")?.let { array ->
            List(array.length()) { index -> array.getDouble(index).toFloat() }
        },
        visualWidthPx = optNullableRecoveryInt("visual_width_px"),
        visualHeightPx = optNullableRecoveryInt("visual_height_px"),
        handoffBatchId = optNullableRecoveryString("handoff_batch_id")
            ?: getString("upload_id"),
        handoffBatchIndex = optNullableRecoveryInt("handoff_batch_index") ?: 0,
        handoffBatchSize = optNullableRecoveryInt("handoff_batch_size") ?: 1,
    )


/**
 * Checking has and isNull first makes an absent key and an explicit JSON null both give Kotlin
 * null instead of a converted value.
 */
internal fun JSONObject.optNullableRecoveryString(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null


internal fun JSONObject.optNullableRecoveryLong(key: String): Long? =
    if (has(key) && !isNull(key)) getLong(key) else null

private fun JSONObject.optNullableRecoveryInt(key: String): Int? =
    if (has(key) && !isNull(key)) getInt(key) else null

private fun JSONObject.optNullableRecoveryDouble(key: String): Double? =
    if (has(key) && !isNull(key)) getDouble(key) else null

// Associated data that binds a sealed manifest to its job id.
internal fun recoveryManifestAad(jobId: String): ByteArray =
    "$recoveryManifestSchema\u0000$jobId".toByteArray(Charsets.UTF_8)

/**
 * Index 7 with extension "png" gives source-007.png; index 12 with null gives source-012.bin.
 */
internal fun recoverySourceName(index: Int, extension: String?): String =
    "source-${index.toString().padStart(3, '0')}${normalizedRecoveryExtension(extension)}"

internal fun recoveryPreparedName(index: Int, extension: String?): String =
    "prepared-${index.toString().padStart(3, '0')}${normalizedRecoveryExtension(extension)}"

private fun normalizedRecoveryExtension(value: String?): String {
    // With no dot, substringAfterLast returns the whole value, so "JPEG" and "photo.JPEG" both
    // give ".jpeg". "archive.tar.gz" gives ".gz", and null, "" or "." give ".bin". Only ASCII
    // letters and digits are kept, at most 12 of them, which is the same length bound
    // recoveryRelativeNamePattern allows.
    val candidate = (value ?: "")
        .substringAfterLast('.', value ?: "")
        .lowercase(Locale.US)
        .filter { character -> character in 'a'..'z' || character in '0'..'9' }
        .take(maxRecoveryExtensionLength)
    return if (candidate.isEmpty()) ".bin" else ".$candidate"
}

/**
 * Every job id reaching a path must pass this check, which keeps ids to the 36-character lowercase
 * UUID form.
 */
internal fun requireValidRecoveryJobId(jobId: String) {
    require(recoveryOpaqueIdPattern.matches(jobId)) {
        "accepted_attachment_job_id"
    }
}

/**
 * Root-level name for a cancellation that may come before the job directory exists; it matches
 * recoveryPendingCancellationPattern.
 */
internal fun recoveryPendingCancellationName(jobId: String): String {
    requireValidRecoveryJobId(jobId)
    return ".cancel-$jobId.request"
}

internal fun recoveryPendingCancellationTemporaryName(jobId: String): String {
    requireValidRecoveryJobId(jobId)
    return ".cancel-$jobId.request.part"
}

/**
 * Throws unless the name is a three-digit source or prepared file with a short lowercase
 * extension.
 */
internal fun requireSafeRecoveryRelativeName(value: String) {
    require(recoveryRelativeNamePattern.matches(value)) {
        "accepted_attachment_relative_name"
    }
}

/**
 * Locale.US keeps lowercasing independent of the device locale, where for example Turkish rules
 * map "I" differently.
 */
internal fun String.normalizedRecoveryValue(): String =
    trim().lowercase(Locale.US)

/**
 * A failed mkdirs throws, and so does an existing regular file at the path.
 */
internal fun ensureRecoveryDirectory(directory: File) {
    if (!directory.exists()) {
        require(directory.mkdirs()) { "accepted_attachment_directory_create" }
    }
    require(directory.isDirectory) { "accepted_attachment_directory_invalid" }
}

/**
 * Opens the file in "rw" mode to get a descriptor for sync.
 */
internal fun fsyncFile(file: File) {
    RandomAccessFile(file, "rw").use { random -> random.fd.sync() }
}

/**
 * Opening the directory read-only and fsyncing it makes new, renamed or deleted entries durable.
 * The descriptor is closed even when fsync throws.
 */
internal fun fsyncDirectory(directory: File) {
    val descriptor = Os.open(
        directory.absolutePath,
        OsConstants.O_RDONLY,
        0,
    )
    try {
        Os.fsync(descriptor)
    } finally {
        Os.close(descriptor)
    }
}

/**
 * Deletes depth-first and stops at the first child that cannot be removed, returning false and
 * leaving the rest in place. True means the directory itself was deleted.
 */
internal fun deleteRecoveryTree(directory: File): Boolean {
    directory.listFiles().orEmpty().forEach { child ->
        val deleted = if (child.isDirectory) {
            deleteRecoveryTree(child)
        } else {
            child.delete()
        }
        if (!deleted) return false
    }
    return directory.delete()
}
