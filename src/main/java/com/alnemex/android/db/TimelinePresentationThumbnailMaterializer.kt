/*
 * Turns the preview sources of timeline presentation rows (encoded preview bytes, materialized
 * local files, preview files) into compact image bytes and binds them to the row for a role,
 * always against the row's source revision. Each bind entry point loads the row, rejects a stale
 * revision, returns early when `hasVerifiedCurrentBinding` already holds, compacts its source and
 * hands the bytes to `bindProjection`. The finalize and settle methods layer status writes through
 * `updateMaterializationForRevision`, and record failures as terminal debt in sync markers. The
 * backfills walk legacy snapshots and projected rows in pages, keeping progress in sync markers
 * between calls.
 */
package com.alnemex.android.db

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.json.JSONObject

@Suppress("TooManyFunctions", "TooGenericExceptionCaught", "UnusedParameter")
class TimelinePresentationThumbnailMaterializer(
    private val database: AlneMexDatabase,
    internal val inlineVideoCompactor: (ByteArray) -> ByteArray = InlineVideoCompactor,
) {
    /**
     * Returns false when the row is missing, the revision differs, or compaction gives null. It
     * switches to the Default dispatcher rather than IO because it reads no file.
     */
    suspend fun bindEncodedPreview(
        sourceKind: String,
        sourceId: String,
        encodedPreview: ByteArray,
        role: String = "media",
        expectedSourceRevision: String? = null,
    ): Boolean =
        withContext(Dispatchers.Default) {
            // A missing presentation row yields false rather than an exception, unlike the
            // finalize and settle methods.
            val presentation = database.timelinePresentationDao().get(sourceKind, sourceId) ?: return@withContext false
            // A null expectation skips the revision check entirely, so any current revision is
            // accepted.
            if (expectedSourceRevision != null &&
                presentation.sourceRevision != expectedSourceRevision
            ) {
                return@withContext false
            }
            // Compaction runs before the binding check, so an encoded preview that fails to
            // compact returns false even when a verified binding already exists.
            val compactBytes = compactEncodedImage(encodedPreview) ?: return@withContext false
            if (presentation.hasVerifiedCurrentBinding(role)) {
                return@withContext true
            }
            bindProjection(presentation, role, compactBytes)
        }

    /**
     * Unlike the encoded path, the verified-binding check runs before the file is touched, so a
     * bound row returns true even if the file has since been deleted.
     */
    suspend fun bindMaterializedFile(
        sourceKind: String,
        sourceId: String,
        localPath: String,
        role: String = "media",
        expectedSourceRevision: String? = null,
    ): Boolean =
        withContext(Dispatchers.IO) {
            val presentation = database.timelinePresentationDao().get(sourceKind, sourceId) ?: return@withContext false
            if (expectedSourceRevision != null &&
                presentation.sourceRevision != expectedSourceRevision
            ) {
                return@withContext false
            }
            if (presentation.hasVerifiedCurrentBinding(role)) {
                return@withContext true
            }
            // The path is trimmed first, so " /a/b.jpg " is used as "/a/b.jpg", and a blank string
            // returns false.
            val path = localPath.trim().takeIf { it.isNotEmpty() } ?: return@withContext false
            // Only a regular, readable, non-empty file passes; a directory or a zero-length file
            // returns false before any compaction is tried.
            val source = File(path).takeIf { it.isFile && it.canRead() && it.length() > 0L }
                ?: return@withContext false
            // The compactor is chosen by the row's kind: "image" and "video" match exactly, PDFs
            // go through `isPdfPresentation`, and any other kind, such as "audio", becomes null
            // and so false.
            val compactBytes =
                when {
                    presentation.presentationKind == "image" -> source.compactImageFile()
                    presentation.presentationKind == "video" -> source.compactVideoFile()
                    presentation.isPdfPresentation() -> source.compactPdfFile()
                    else -> null
                } ?: return@withContext false
            bindProjection(presentation, role, compactBytes)
        }

    /**
     * Unlike the bind methods, a missing row throws `IllegalStateException` via `error`. Otherwise
     * it yields one of four outcomes: RevisionChanged, NotRequired, Bound or TerminalDebt.
     */
    suspend fun finalizeMaterializedFilePostimage(
        sourceKind: String,
        sourceId: String,
        localPath: String,
        role: String = "media",
        expectedSourceRevision: String? = null,
    ): TimelineMaterializedFilePostimage =
        withContext(Dispatchers.IO) {
            val presentationDao = database.timelinePresentationDao()
            val presentation = presentationDao.get(sourceKind, sourceId)
                ?: error("Timeline materialization requires an existing typed SQL projection for $sourceKind:$sourceId.")
            if (expectedSourceRevision != null &&
                presentation.sourceRevision != expectedSourceRevision
            ) {
                return@withContext TimelineMaterializedFilePostimage.RevisionChanged
            }
            // Rows that need no compact visual postimage return NotRequired without reading the
            // file or writing any marker.
            if (!presentation.requiresCompactVisualPostimage()) {
                return@withContext TimelineMaterializedFilePostimage.NotRequired
            }
            // The revision read just above is passed on, so binding only succeeds against the same
            // revision this call is reasoning about.
            if (bindMaterializedFile(sourceKind, sourceId, localPath, role, presentation.sourceRevision)) {
                return@withContext TimelineMaterializedFilePostimage.Bound
            }
            // The row is re-read so that a failure caused by a concurrent revision change is
            // reported as RevisionChanged instead of being recorded as debt.
            val current = presentationDao.get(sourceKind, sourceId)
            if (current?.sourceRevision != presentation.sourceRevision) {
                return@withContext TimelineMaterializedFilePostimage.RevisionChanged
            }
            // The marker key is per source, and the cursor is the row's debt revision token, so a
            // later revision of the same source writes a different cursor value.
            val marker = projectedFileFailureMarker(sourceKind, sourceId)
            val debtCursor = presentation.materializationDebtRevisionToken()
            // `coerceAtLeast(1L)` keeps the timestamp positive even if the clock reports zero or
            // less.
            database.syncMarkerDao().upsert(
                SyncMarkerEntity(
                    source = marker,
                    cursor = debtCursor,
                    updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L),
                ),
            )
            // Read the marker back to confirm the debt was persisted.
            check(database.syncMarkerDao().get(marker)?.cursor == debtCursor) {
                "Timeline materialization terminal debt was not persisted for $sourceKind:$sourceId."
            }
            // Reached only after the debt marker round-trip succeeded; a mismatch would already
            // have thrown from `check`.
            TimelineMaterializedFilePostimage.TerminalDebt
        }

    /**
     * Works in three phases when no verified binding exists: persist a "materializing_preview"
     * intent, run finalize, then publish the final status. Every write is conditioned on
     * `expectedRevision`.
     */
    suspend fun settleMaterializedFilePostimage(
        sourceKind: String,
        sourceId: String,
        localPath: String,
        previewPath: String?,
        settledStatus: String,
        role: String = "media",
        expectedSourceRevision: String? = null,
    ): TimelineMaterializedFilePostimage =
        withContext(Dispatchers.IO) {
            val presentationDao = database.timelinePresentationDao()
            val presentation = presentationDao.get(sourceKind, sourceId)
                ?: error("Timeline materialization requires an existing typed SQL projection for $sourceKind:$sourceId.")
            // When the caller passes no revision, the row's own revision is used, so the check
            // below can only fail when an explicit expectation was given.
            val expectedRevision = expectedSourceRevision ?: presentation.sourceRevision
            if (presentation.sourceRevision != expectedRevision) {
                return@withContext TimelineMaterializedFilePostimage.RevisionChanged
            }
            // Blank status or path throws here, whereas the bind methods return false for a blank
            // path.
            val status =
                settledStatus.trim().takeIf { it.isNotEmpty() }
                    ?: error("Timeline materialization requires a non-empty settled status.")
            val path =
                localPath.trim().takeIf { it.isNotEmpty() }
                    ?: error("Timeline materialization requires a non-empty local path.")
            // A null or blank preview path both become null before being stored or compared.
            val preview = previewPath?.trim()?.takeIf(String::isNotEmpty)
            // The two intermediate statuses are rejected because this method writes them itself;
            // accepting them would publish a non-terminal state.
            check(status != "materializing_preview" && status != "thumbnail_debt") {
                "Timeline materialization settled status must be terminal."
            }
            // Three branches: unverified rows persist the intent and fall through to finalize;
            // verified rows whose stored fields already match return Bound with no write; other
            // verified rows get one settling write.
            if (!presentation.hasVerifiedCurrentBinding(role)) {
                val persistedIntent =
                    presentationDao.updateMaterializationForRevision(
                        sourceKind = sourceKind,
                        sourceId = sourceId,
                        expectedSourceRevision = expectedRevision,
                        localPath = path,
                        previewPath = preview,
                        status = "materializing_preview",
                        error = null,
                    )
                // Any result other than 1 is treated as the revision having moved on.
                if (persistedIntent != 1) {
                    return@withContext TimelineMaterializedFilePostimage.RevisionChanged
                }
            } else if (presentation.localPath == path &&
                presentation.previewPath == preview &&
                presentation.materializationStatus == status &&
                presentation.materializationError == null
            ) {
                return@withContext TimelineMaterializedFilePostimage.Bound
            } else {
                val settled =
                    presentationDao.updateMaterializationForRevision(
                        sourceKind = sourceKind,
                        sourceId = sourceId,
                        expectedSourceRevision = expectedRevision,
                        localPath = path,
                        previewPath = preview,
                        status = status,
                        error = null,
                    )
                // The verified branch never runs finalize, since the binding already matches this
                // revision.
                return@withContext if (settled == 1) {
                    TimelineMaterializedFilePostimage.Bound
                } else {
                    TimelineMaterializedFilePostimage.RevisionChanged
                }
            }
            // Re-reading after the intent write catches a revision change that happened between
            // the two DAO calls.
            val current = presentationDao.get(sourceKind, sourceId)
            if (current?.sourceRevision != expectedRevision) {
                return@withContext TimelineMaterializedFilePostimage.RevisionChanged
            }
            // The settle expectation is passed down, so finalize's own revision check compares
            // against the same value.
            val outcome =
                finalizeMaterializedFilePostimage(
                    sourceKind = sourceKind,
                    sourceId = sourceId,
                    localPath = path,
                    role = role,
                    expectedSourceRevision = expectedRevision,
                )
            if (outcome == TimelineMaterializedFilePostimage.RevisionChanged) {
                return@withContext outcome
            }
            // When the outcome does not allow publishing, the row is left as "thumbnail_debt"; for
            // example, if TerminalDebt does not allow it, a requested "ready" status is stored as
            // "thumbnail_debt".
            val finalStatus =
                if (outcome.canPublishSettledMaterialization) {
                    status
                } else {
                    "thumbnail_debt"
                }
            val finalSettled =
                presentationDao.updateMaterializationForRevision(
                    sourceKind = sourceKind,
                    sourceId = sourceId,
                    expectedSourceRevision = expectedRevision,
                    localPath = path,
                    previewPath = preview,
                    status = finalStatus,
                    error = null,
                )
            // Even a Bound outcome is reported as RevisionChanged if this last conditional write
            // does not touch exactly one row.
            if (finalSettled != 1) {
                return@withContext TimelineMaterializedFilePostimage.RevisionChanged
            }
            outcome
        }

    /**
     * Only moves the work onto the Default dispatcher; revision and binding checks are left to
     * `bindVerifiedInlineContentBinding`.
     */
    suspend fun bindVerifiedInlineContent(
        presentation: TimelinePayloadPresentationEntity,
        asset: TimelineFullContentAssetEntity,
        role: String = "media",
    ): Boolean =
        withContext(Dispatchers.Default) {
            bindVerifiedInlineContentBinding(presentation, asset, role)
        }

    /**
     * Same gate as `bindMaterializedFile`, but the file is always compacted as an image whatever
     * the row's kind.
     */
    suspend fun bindPreviewFile(
        sourceKind: String,
        sourceId: String,
        previewPath: String,
        role: String = "media",
        expectedSourceRevision: String? = null,
    ): Boolean =
        withContext(Dispatchers.IO) {
            val presentation = database.timelinePresentationDao().get(sourceKind, sourceId) ?: return@withContext false
            if (expectedSourceRevision != null &&
                presentation.sourceRevision != expectedSourceRevision
            ) {
                return@withContext false
            }
            if (presentation.hasVerifiedCurrentBinding(role)) {
                return@withContext true
            }
            val path = previewPath.trim().takeIf { it.isNotEmpty() } ?: return@withContext false
            val source = File(path).takeIf { it.isFile && it.canRead() && it.length() > 0L }
                ?: return@withContext false
            val compactBytes = source.compactImageFile() ?: return@withContext false
            bindProjection(presentation, role, compactBytes)
        }

    /**
     * Tries the encoded preview first and the local path second. No revision expectation is
     * passed, so either bind accepts the row's current revision.
     */
    suspend fun bindBestAvailable(
        sourceKind: String,
        sourceId: String,
        encodedPreview: ByteArray?,
        localPath: String?,
        role: String = "media",
    ): Boolean {
        // An empty array is skipped like null, and a false result from the encoded path falls
        // through to the file path instead of returning.
        encodedPreview
            ?.takeIf(ByteArray::isNotEmpty)
            ?.let { bytes ->
                if (
                    bindEncodedPreview(
                        sourceKind = sourceKind,
                        sourceId = sourceId,
                        encodedPreview = bytes,
                        role = role,
                    )
                ) {
                    return true
                }
            }
        // A null or blank path gives false without calling `bindMaterializedFile`.
        return localPath
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { path ->
                bindMaterializedFile(
                    sourceKind = sourceKind,
                    sourceId = sourceId,
                    localPath = path,
                    role = role,
                )
            } ?: false
    }

    /**
     * Cursor-resumed recovery of preview paths stored in legacy state snapshots.
     */
    suspend fun backfillLegacySnapshotPreviews(batchSize: Int = 128): Int =
        withContext(Dispatchers.IO) {
            // The full pass defaults to pages of 128, while the slice below defaults to 4 for
            // short bounded runs.
            legacySnapshotPreviewBackfill(batchSize, this@TimelinePresentationThumbnailMaterializer)
        }

    suspend fun backfillLegacySnapshotPreviewSlice(batchSize: Int = 4): Int =
        withContext(Dispatchers.IO) {
            legacySnapshotPreviewSliceBackfill(batchSize, this@TimelinePresentationThumbnailMaterializer)
        }

    /**
     * Pending when either the "direct" or the "group" marker's parsed cursor is not complete;
     * `any` stops at the first pending kind.
     */
    suspend fun hasPendingLegacySnapshotPreviewBackfill(): Boolean {
        val markerDao = database.syncMarkerDao()
        return listOf("direct", "group").any { sourceKind ->
            val marker = markerDao.get("timeline_presentation_legacy_snapshot_v1:$sourceKind")
            !LegacySnapshotBackfillCursor.parse(marker?.cursor).complete
        }
    }

    /**
     * Pages snapshots of one kind after the stored key. Each one records its paths under
     * "legacy_snapshot" status and then tries to bind. The return counts only snapshots whose
     * binding succeeded.
     */
    internal suspend fun migrateLegacySnapshotKind(
        snapshotKind: String,
        sourceKind: String,
        batchSize: Int,
        maximumBatches: Int,
        sourceId: (StateSnapshotEntity, JSONObject) -> String?,
    ): Int {
        val marker = "timeline_presentation_legacy_snapshot_v1:$sourceKind"
        val cursor =
            LegacySnapshotBackfillCursor.parse(
                database.syncMarkerDao().get(marker)?.cursor,
            )
        // A completed cursor makes every later call a no-op returning 0.
        if (cursor.complete) return 0
        var migrated = 0
        var afterKey = cursor.afterKey
        var processedBatches = 0
        while (true) {
            val snapshots =
                database.stateSnapshotDao().listByKindAfterKey(
                    snapshotKind,
                    afterKey,
                    batchSize,
                )
            if (snapshots.isEmpty()) break
            // Malformed JSON, a null id or a missing row skip the snapshot silently, yet its key
            // still advances the cursor with the rest of the page.
            snapshots.forEach { snapshot ->
                val json =
                    try {
                        JSONObject(snapshot.json)
                    } catch (_: Throwable) {
                        null
                    } ?: return@forEach
                val id = sourceId(snapshot, json) ?: return@forEach
                val presentationDao = database.timelinePresentationDao()
                val presentation = presentationDao.get(sourceKind, id) ?: return@forEach
                val previewPath = json.optionalPath("previewPath")
                val localPath = json.optionalPath("localPath")
                // The revision is captured before the write so both bind attempts below use the
                // same expectation; if it changes in between, the binds return false.
                val expectedRevision = presentation.sourceRevision
                val persistedRecovery =
                    presentationDao.updateMaterializationForRevision(
                        sourceKind = sourceKind,
                        sourceId = id,
                        expectedSourceRevision = expectedRevision,
                        localPath = localPath,
                        previewPath = previewPath,
                        status = "legacy_snapshot",
                        error = null,
                    )
                // Binding is only tried when the recovery write touched exactly one row.
                if (persistedRecovery != 1) return@forEach
                // `||` short-circuits, so the local path is only tried when the preview bind did
                // not return true.
                val recovered =
                    previewPath?.let {
                        bindPreviewFile(
                            sourceKind = sourceKind,
                            sourceId = id,
                            previewPath = it,
                            expectedSourceRevision = expectedRevision,
                        )
                    } == true ||
                        localPath?.let {
                            bindMaterializedFile(
                                sourceKind = sourceKind,
                                sourceId = id,
                                localPath = it,
                                expectedSourceRevision = expectedRevision,
                            )
                        } == true
                if (recovered) migrated += 1
            }
            // Progress is saved once per page, so a call cancelled mid-page reprocesses that whole
            // page on the next run.
            afterKey = snapshots.last().key
            database.syncMarkerDao().upsert(
                SyncMarkerEntity(
                    source = marker,
                    cursor =
                        LegacySnapshotBackfillCursor(
                            complete = false,
                            afterKey = afterKey,
                        ).encoded,
                    updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L),
                ),
            )
            processedBatches += 1
            // Returning here leaves the cursor incomplete. For example, with batch 4 and maximum 2
            // over 10 snapshots, the first call saves a cursor after key 8; the next handles 2 and
            // then marks complete.
            if (processedBatches >= maximumBatches) return migrated
            // Yielding between pages lets cancellation and other coroutines run during long
            // drains.
            yield()
        }
        // Written only when a page comes back empty, keeping the last key seen.
        database.syncMarkerDao().upsert(
            SyncMarkerEntity(
                source = marker,
                cursor =
                    LegacySnapshotBackfillCursor(
                        complete = true,
                        afterKey = afterKey,
                    ).encoded,
                updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L),
            ),
        )
        return migrated
    }

    /**
     * Drains every projected row still missing compact media, then records the drain as complete.
     */
    suspend fun backfillProjectedMaterializedFiles(batchSize: Int = 128): Int =
        withContext(Dispatchers.IO) {
            val presentationDao = database.timelinePresentationDao()
            val safeBatch = batchSize.coerceIn(1, 25000)
            var bound = 0
            do {
                val rows = presentationDao.materializedRowsMissingCompactMedia(safeBatch)
                if (rows.isEmpty()) break
                rows.forEach { row ->
                    if (backfillProjectedRow(row)) bound += 1
                }
                yield()
            } while (true)
            // Re-queries one row after the loop and throws if any eligible row remains, so the
            // completion marker is only written after an empty result.
            check(presentationDao.materializedRowsMissingCompactMedia(1).isEmpty()) {
                "Projected presentation file drain stopped with eligible rows pending."
            }
            database.syncMarkerDao().upsert(
                SyncMarkerEntity(
                    source = "timeline_presentation_projected_files_v2",
                    cursor = "complete",
                    updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L),
                ),
            )
            bound
        }

    /**
     * Bounded single-page pass over projected rows missing compact media.
     */
    suspend fun backfillProjectedMaterializedFileSlice(batchSize: Int = 4): TimelineMaterializedFileSliceReport =
        withContext(Dispatchers.IO) {
            val presentationDao = database.timelinePresentationDao()
            val rows = presentationDao.materializedRowsMissingCompactMedia(batchSize.coerceIn(1, 8))
            val bound = rows.count { backfillProjectedRow(it) }
            // A one-row probe is enough to report whether more work remains.
            val remaining = presentationDao.materializedRowsMissingCompactMedia(1).isNotEmpty()
            TimelineMaterializedFileSliceReport(rows.size, bound, remaining)
        }

    /**
     * Tries the preview path, then the local path, each against the row's revision. When neither
     * binds, it writes the same failure marker and debt cursor that finalize uses, then returns
     * false.
     */
    private suspend fun backfillProjectedRow(row: TimelinePayloadPresentationEntity): Boolean {
        row.previewPath?.let {
            if (bindPreviewFile(row.sourceKind, row.sourceId, it, expectedSourceRevision = row.sourceRevision)) {
                return true
            }
        }
        row.localPath?.let {
            if (bindMaterializedFile(row.sourceKind, row.sourceId, it, expectedSourceRevision = row.sourceRevision)) {
                return true
            }
        }
        database.syncMarkerDao().upsert(
            SyncMarkerEntity(
                source = projectedFileFailureMarker(row.sourceKind, row.sourceId),
                cursor = row.materializationDebtRevisionToken(),
                updatedAtMillis = System.currentTimeMillis().coerceAtLeast(1L),
            ),
        )
        return false
    }
    /**
     * Repeats the verified-binding check so a binding that appeared after the caller's check
     * returns true without rewriting, then binds against the row's revision.
     */
    private suspend fun bindProjection(
        presentation: TimelinePayloadPresentationEntity,
        role: String,
        compactBytes: ByteArray,
    ): Boolean {
        if (presentation.hasVerifiedCurrentBinding(role)) return true
        return database.presentationAssetDao().bindTimelineCompactImage(
            sourceKind = presentation.sourceKind,
            sourceId = presentation.sourceId,
            role = role,
            compactBytes = compactBytes,
            expectedSourceRevision = presentation.sourceRevision,
        )
    }

    /**
     * For a row with sourceKind "direct", sourceId "abc", revision "r7" and role "media", the
     * binding is looked up under owner "direct:abc" and must carry revision id "r7:media".
     */
    private suspend fun TimelinePayloadPresentationEntity.hasVerifiedCurrentBinding(role: String): Boolean {
        val dao = database.presentationAssetDao()
        val ownerId = "$sourceKind:$sourceId"
        val revisionId = "$sourceRevision:$role"
        val binding = dao.getBinding("timeline", ownerId, role)
        val asset = binding?.assetId?.let { dao.getAsset(it) }
        // All four conditions must hold: state "ready", matching revision id, a verified compact
        // blob asset, and equal content hashes. A missing binding or asset makes this false.
        return binding?.state == "ready" &&
            binding.revisionId == revisionId &&
            asset?.isVerifiedCompactBlob() == true &&
            binding.contentSha256Hex == asset.contentSha256Hex
    }

}
