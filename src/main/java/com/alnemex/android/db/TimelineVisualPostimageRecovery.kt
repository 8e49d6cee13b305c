/*
 * Repairs timeline presentation rows that still lack an exact compact visual postimage, a few rows
 * per call. Each recoverSlice call picks rows from priority owners (due retries plus owners the
 * caller asks for) and from a paged history scan. For each row it tries the inline full content
 * first, then a locally cached relay file, and binds a postimage through the thumbnail
 * materializer only for the row's exact source revision. Failed rows get backoff retries. The
 * retry schedule and the history cursor are mirrored into sync markers and read back once on first
 * use. All slice state is changed only while one mutex is held.
 */
package com.alnemex.android.db

import android.content.Context
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

private const val VISUAL_POSTIMAGE_CURSOR_SOURCE =
    "timeline_visual_postimage_cursor_v1"

private const val RETRY_SOURCE_PREFIX =
    "timeline_visual_postimage_retry_v1:"

private const val VISUAL_POSTIMAGE_RECOVERY_TIMEOUT_MILLIS =
    5_000L

private const val VISUAL_POSTIMAGE_RETRY_BASE_MILLIS =
    30_000L

private const val VISUAL_POSTIMAGE_RETRY_MAX_SHIFT =
    3

/**
 * Holds per-instance recovery state. The clock and lambdas can be replaced. beforeRevisionCommit
 * runs just before each bind attempt and does nothing by default. The default existingRelayFile
 * builds a new relay client on every lookup.
 */
internal class TimelineVisualPostimageRecovery(
    context: Context,
    private val database: AlneMexDatabase,
    internal val thumbnailMaterializer: TimelinePresentationThumbnailMaterializer =
        TimelinePresentationThumbnailMaterializer(database),
    private val existingRelayFile: (Context, ParsedAlneMexChatPayload) -> File? =
        { appContext, payload ->
            AlneMexRelayMediaClient().existingLocalAttachmentFile(appContext, payload)
        },
    private val beforeRevisionCommit:
        suspend (TimelinePayloadPresentationEntity) -> Unit =
        {},
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Keeps the application context, which is the context handed to existingRelayFile.
    private val appContext =
        context.applicationContext

    // Serializes recoverSlice calls on this instance, because the map and cursor fields below are
    // plain mutable state that is read and written across suspension points.
    private val sliceMutex =
        Mutex()

    // Pending retries are keyed by revisionKey (kind:id:revision), while durable markers are keyed
    // by owner only. updateDeferredRetry clears an owner's other entries before adding one.
    private val deferredRetries =
        mutableMapOf<String, DeferredVisualRecovery>()

    // Set only after the cursor and retry markers have been read, so if loading throws, the next
    // slice tries again.
    private var durableStateLoaded =
        false

    // Position of the history scan; each page resumes after the last row of the previous page.
    private var historyCursor =
        TimelineVisualRecoveryCursor.start

    // Once true, history is no longer queried and every slot goes to priority owners. Nothing in
    // this class sets it back to false after loading.
    private var historyExhausted =
        false

    suspend fun recoverSlice(
        priorityOwnerIds: Collection<String> = emptyList(),
        maximumRows: Int = 8,
    ): TimelineVisualPostimageRecoveryReport = withContext(Dispatchers.IO) {
        // Everything below runs under the mutex, so overlapping callers run their slices one after
        // the other.
        sliceMutex.withLock {
            loadDurableStateIfNeeded()

            // One timestamp serves the whole slice: every eligibility check and every new retry
            // deadline uses it. A negative clock reading becomes 0.
            val now =
                clockMillis().coerceAtLeast(0L)

            // Example: 0 requested rows becomes 1, and 20 becomes 12.
            val boundedLimit =
                maximumRows.coerceIn(1, 12)

            // Blank IDs are dropped and duplicates collapsed before the cap is applied.
            val requestedPriorityOwners =
                priorityOwnerIds
                    .map(String::trim)
                    .filter(String::isNotEmpty)
                    .distinct()
                    .take(maximumVisualRecoveryPriorityOwners)

            // Owners whose stored retry deadline has passed; these are placed ahead of
            // caller-requested owners.
            val durableOwners =
                deferredRetries.values
                    .filter { retry ->
                        retry.nextEligibleAtMillis <= now
                    }
                    .map { retry ->
                        retry.ownerId
                    }

            // distinct keeps the first occurrence, so due retries come first. When many retries
            // are due, the cap can push the caller's owners out of this slice.
            val priorityOwners =
                (
                    durableOwners +
                        requestedPriorityOwners
                )
                    .distinct()
                    .take(maximumVisualRecoveryPriorityOwners)

            // When the owner query returns no row, only owners in this set lose their stored
            // retry; an unknown requested owner is simply skipped.
            val dueDurableOwners =
                durableOwners.toHashSet()

            // Until the history scan is exhausted, keep one slot free for a history row.
            val priorityLimit =
                if (historyExhausted) {
                    boundedLimit
                } else {
                    (boundedLimit - 1)
                        .coerceAtLeast(0)
                }

            // Shared by both priority passes. Owners already consumed, whether selected or not,
            // are not revisited, so the second pass continues where the first stopped.
            var priorityOffset =
                0

            val selected =
                ArrayList<TimelinePayloadPresentationEntity>(boundedLimit)

            // Guards against selecting one revision twice, since a row can come from both a
            // priority query and the history page.
            val selectedKeys =
                HashSet<String>()

            // Takes the next limit owners, loads their rows in one query and appends the eligible
            // ones. It can select fewer rows than owners consumed.
            suspend fun addPriorityRows(limit: Int) {
                if (
                    priorityOffset >= priorityOwners.size ||
                    limit <= 0
                ) {
                    return
                }

                val owners =
                    priorityOwners
                        .drop(priorityOffset)
                        .take(limit)

                // The offset advances even for owners that yield no row or are skipped, so they
                // are not tried again in this slice.
                priorityOffset += owners.size

                if (owners.isEmpty()) {
                    return
                }

                val rows =
                    database
                        .timelinePresentationDao()
                        .visualRowsMissingExactCompactMediaForOwners(
                            ownerIds = owners,
                            limit = owners.size,
                        )

                // Indexed by ownerId so rows can be matched back in priority order.
                val byOwner =
                    rows.associateBy { row ->
                        row.ownerId()
                    }

                owners.forEach { ownerId ->
                    val row =
                        byOwner[ownerId]

                    if (row == null) {
                        // A due retry whose owner no longer needs recovery is dropped.
                        if (ownerId in dueDurableOwners) {
                            removeRetriesForOwner(ownerId)
                        }

                        return@forEach
                    }

                    // A row whose own revision has a retry that is not yet due is skipped, even if
                    // the caller asked for it.
                    val retry =
                        deferredRetries[row.revisionKey()]

                    // selectedKeys.add is evaluated last, so a key is claimed only by a row that
                    // passes the size and due checks.
                    if (
                        selected.size < boundedLimit &&
                        (
                            retry == null ||
                                retry.nextEligibleAtMillis <= now
                        ) &&
                        selectedKeys.add(row.revisionKey())
                    ) {
                        selected += row
                    }
                }
            }

            // Example: with boundedLimit 8 and history still open, at most 7 owners are consumed
            // here. With boundedLimit 1 the limit is 0 and this does nothing.
            addPriorityRows(priorityLimit)

            // Stays 0 when history is not queried in this slice.
            var scannedRows = 0

            if (
                selected.size < boundedLimit &&
                !historyExhausted
            ) {
                val remaining =
                    boundedLimit - selected.size

                // Fetches at most the free slots, starting after the stored cursor.
                val page =
                    database
                        .timelinePresentationDao()
                        .visualRowsMissingExactCompactMediaAfter(
                            beforeCreatedAtMillis =
                                historyCursor.beforeCreatedAtMillis,
                            afterSourceKind =
                                historyCursor.afterSourceKind,
                            afterSourceId =
                                historyCursor.afterSourceId,
                            limit = remaining,
                        )

                scannedRows = page.size

                // The cursor moves to the last fetched row even when some page rows are skipped
                // for a pending retry. Those rows come back later as due owners, not through the
                // scan.
                page.lastOrNull()?.let { last ->
                    historyCursor =
                        TimelineVisualRecoveryCursor(
                            beforeCreatedAtMillis =
                                last.createdAtMillis,
                            afterSourceKind =
                                last.sourceKind,
                            afterSourceId =
                                last.sourceId,
                        )
                }

                // A short page marks the end. Example: with 3 free slots and 2 returned rows,
                // historyExhausted becomes true and the cursor is saved in its complete form.
                if (page.size < remaining) {
                    historyExhausted = true
                }

                page.forEach { row ->
                    val retry =
                        deferredRetries[row.revisionKey()]

                    if (
                        selected.size < boundedLimit &&
                        (
                            retry == null ||
                                retry.nextEligibleAtMillis <= now
                        ) &&
                        selectedKeys.add(row.revisionKey())
                    ) {
                        selected += row
                    }
                }
            }

            // Once history is exhausted, leftover slots go to owners the first priority pass did
            // not reach.
            if (
                selected.size < boundedLimit &&
                historyExhausted
            ) {
                addPriorityRows(
                    limit =
                        boundedLimit - selected.size,
                )
            }

            var boundInline = 0
            var boundRelay = 0
            var missing = 0
            var invalid = 0
            var staleRevisions = 0

            // The relay cache is tried only when the inline attempt did not bind.
            selected.forEach { row ->
                coroutineContext.ensureActive()

                val inlineResult =
                    recoverInlinePostimage(row)

                when (inlineResult) {
                    VisualRecoveryResult.Bound -> {
                        boundInline += 1
                    }

                    VisualRecoveryResult.StaleRevision -> {
                        staleRevisions += 1
                    }

                    else -> {
                    }
                }

                // An inline bind clears the owner's retry and skips the relay lookup.
                if (inlineResult == VisualRecoveryResult.Bound) {
                    updateDeferredRetry(
                        row = row,
                        result = VisualRecoveryResult.Bound,
                        now = now,
                    )

                    return@forEach
                }

                val relayResult =
                    recoverRelayPostimage(row)

                when (relayResult) {
                    VisualRecoveryResult.Bound -> {
                        boundRelay += 1
                    }

                    VisualRecoveryResult.Missing -> {
                        missing += 1
                    }

                    VisualRecoveryResult.Invalid -> {
                        invalid += 1
                    }

                    VisualRecoveryResult.StaleRevision -> {
                        staleRevisions += 1
                    }

                    else -> {
                    }
                }

                // Order of precedence: relay Bound, then StaleRevision from either path, then
                // relay Missing, relay Invalid, inline Invalid, and otherwise NotApplicable.
                // Example: inline Invalid with relay Missing gives Missing, which schedules a
                // backoff retry.
                val finalResult =
                    when {
                        relayResult ==
                            VisualRecoveryResult.Bound ->
                            VisualRecoveryResult.Bound

                        inlineResult ==
                            VisualRecoveryResult.StaleRevision ||
                            relayResult ==
                            VisualRecoveryResult.StaleRevision ->
                            VisualRecoveryResult.StaleRevision

                        relayResult ==
                            VisualRecoveryResult.Missing ->
                            VisualRecoveryResult.Missing

                        relayResult ==
                            VisualRecoveryResult.Invalid ->
                            VisualRecoveryResult.Invalid

                        inlineResult ==
                            VisualRecoveryResult.Invalid ->
                            VisualRecoveryResult.Invalid

                        else ->
                            VisualRecoveryResult.NotApplicable
                    }

                updateDeferredRetry(
                    row = row,
                    result = finalResult,
                    now = now,
                )
            }

            // Written on every slice, even when the cursor did not move.
            persistHistoryCursor(now)

            // Earliest pending deadline, or null when no retry remains; it is reported to the
            // caller.
            val nextRetryAtMillis =
                deferredRetries.values.minOfOrNull { retry ->
                    retry.nextEligibleAtMillis
                }

            // Lets other coroutines run before the report is returned; the mutex is still held at
            // this point.
            yield()

            TimelineVisualPostimageRecoveryReport(
                inspectedRows = selected.size,
                inlineFullContentBindings = boundInline,
                relayCacheBindings = boundRelay,
                cacheMisses = missing,
                invalidCacheRejects = invalid,
                staleRevisionRejects = staleRevisions,
                historyQueryRows = scannedRows,
                historyExhausted = historyExhausted,
                hasDeferredRetries =
                    deferredRetries.isNotEmpty(),
                nextRetryAtMillis = nextRetryAtMillis,
            )
        }
    }

    // Reads the cursor marker and up to 2,000 retry markers once per instance. Retry markers that
    // fail to parse are ignored.
    private suspend fun loadDurableStateIfNeeded() {
        if (durableStateLoaded) {
            return
        }

        val markers =
            database.syncMarkerDao()

        val cursor =
            markers.get(VISUAL_POSTIMAGE_CURSOR_SOURCE)

        historyCursor =
            TimelineVisualRecoveryCursor.parse(cursor?.cursor)

        // A cursor saved in its complete form means history stays exhausted after a restart.
        historyExhausted =
            historyCursor.complete

        // Underscores are escaped because _ matches any single character in a SQL LIKE pattern;
        // the trailing % matches the owner part.
        markers
            .listBySourcePrefix(
                sourcePrefix = RETRY_SOURCE_PREFIX.replace("_", "\\_") + "%",
                limit = 2_000,
            )
            .forEach { marker ->
                val retry =
                    DeferredVisualRecovery.parse(
                        ownerId = marker.source.removePrefix(RETRY_SOURCE_PREFIX),
                        cursor = marker.cursor,
                    ) ?: return@forEach

                // The owner ID comes from stripping the prefix off the marker source; the entry is
                // keyed by its parsed revisionKey, as in the slice code.
                deferredRetries[retry.revisionKey] =
                    retry
            }

        durableStateLoaded = true
    }

    // Stores the complete form once history is exhausted, and otherwise the last page position;
    // updatedAtMillis is at least 1.
    private suspend fun persistHistoryCursor(now: Long) {
        database.syncMarkerDao().upsert(
            SyncMarkerEntity(
                source = VISUAL_POSTIMAGE_CURSOR_SOURCE,
                cursor =
                    if (historyExhausted) {
                        TimelineVisualRecoveryCursor
                            .complete
                            .encoded
                    } else {
                        historyCursor.encoded
                    },
                updatedAtMillis =
                    now.coerceAtLeast(1L),
            ),
        )
    }

    // Maps a row's final result onto the in-memory retry table and the owner's single marker. Each
    // branch first drops the owner's other entries so the map and the marker stay in step.
    private suspend fun updateDeferredRetry(
        row: TimelinePayloadPresentationEntity,
        result: VisualRecoveryResult,
        now: Long,
    ) {
        val revisionKey =
            row.revisionKey()

        when (result) {
            VisualRecoveryResult.StaleRevision -> {
                // The marker is kept here because it is either deleted or overwritten below.
                removeRetriesForOwner(
                    ownerId = row.ownerId(),
                    deleteMarker = false,
                )

                val current =
                    database
                        .timelinePresentationDao()
                        .get(
                            sourceKind = row.sourceKind,
                            sourceId = row.sourceId,
                        )

                // If the row is gone or no longer needs a compact postimage, nothing remains to
                // retry for this owner.
                if (
                    current == null ||
                    !requiresCompactVisualPostimage(current)
                ) {
                    database.syncMarkerDao().delete(
                        source =
                            retryMarkerSource(row.ownerId()),
                    )

                    return
                }

                // The newer revision is scheduled for an immediate attempt.
                val immediateCurrentRevision =
                    DeferredVisualRecovery(
                        ownerId =
                            current.ownerId(),
                        revisionKey =
                            current.revisionKey(),
                        attempts = 0,
                        nextEligibleAtMillis =
                            now,
                    )

                // Its deadline equals this slice's now, so it becomes a due owner at the start of
                // the next slice, not in this one.
                deferredRetries[
                    immediateCurrentRevision.revisionKey,
                ] =
                    immediateCurrentRevision

                database.syncMarkerDao().upsert(
                    SyncMarkerEntity(
                        source =
                            retryMarkerSource(
                                immediateCurrentRevision
                                    .ownerId,
                            ),
                        cursor =
                            immediateCurrentRevision
                                .encoded,
                        updatedAtMillis =
                            now.coerceAtLeast(1L),
                    ),
                )
            }

            VisualRecoveryResult.Missing,
            VisualRecoveryResult.Invalid,
                -> {
                // Attempts are counted per revisionKey, so a new revision starts again from 0.
                val previousAttempts =
                    deferredRetries[revisionKey]
                        ?.attempts
                        ?: 0

                // Example delays: 0, 1 and 2 previous attempts give 30 s, 60 s and 120 s; 3 or
                // more stay at 240 s.
                val attempts =
                    previousAttempts + 1

                // Exponential backoff, capped after a few doublings.
                val delayMillis =
                    VISUAL_POSTIMAGE_RETRY_BASE_MILLIS shl
                        previousAttempts.coerceAtMost(
                            VISUAL_POSTIMAGE_RETRY_MAX_SHIFT,
                        )

                // Removes entries from memory only; the upsert below replaces the owner's marker.
                removeRetriesForOwner(
                    ownerId = row.ownerId(),
                    deleteMarker = false,
                )

                val retry =
                    DeferredVisualRecovery(
                        ownerId = row.ownerId(),
                        revisionKey =
                            revisionKey,
                        attempts =
                            attempts,
                        nextEligibleAtMillis =
                            now + delayMillis,
                    )

                deferredRetries[revisionKey] =
                    retry

                database.syncMarkerDao().upsert(
                    SyncMarkerEntity(
                        source =
                            retryMarkerSource(row.ownerId()),
                        cursor =
                            retry.encoded,
                        updatedAtMillis =
                            now.coerceAtLeast(1L),
                    ),
                )
            }

            VisualRecoveryResult.Bound,
            VisualRecoveryResult.NotApplicable,
                -> {
                // On success, or when no source applies, both the owner's retries and its marker
                // are removed.
                removeRetriesForOwner(
                    ownerId = row.ownerId(),
                )
            }
        }
    }

    // Removes every in-memory entry for the owner whatever its revision, and by default its marker
    // too.
    private suspend fun removeRetriesForOwner(
        ownerId: String,
        deleteMarker: Boolean = true,
    ) {
        // Uses the entry iterator so entries can be removed during the loop without a
        // ConcurrentModificationException.
        val iterator =
            deferredRetries.entries.iterator()

        while (iterator.hasNext()) {
            if (
                iterator.next().value.ownerId ==
                ownerId
            ) {
                iterator.remove()
            }
        }

        if (deleteMarker) {
            database.syncMarkerDao().delete(
                retryMarkerSource(ownerId),
            )
        }
    }

    // Returns NotApplicable when no inline content is expected, and Missing when no full content
    // exists for this exact revision. Returns Invalid on a failed verification or a failed bind on
    // an unchanged revision, StaleRevision when the row changed, and Bound on success.
    private suspend fun recoverInlinePostimage(
        row: TimelinePayloadPresentationEntity,
    ): VisualRecoveryResult {
        if (!row.inlineContentExpected) {
            return VisualRecoveryResult.NotApplicable
        }

        val fullContent =
            database.timelineFullContentDao()
                .resolvedForRevision(
                    sourceKind =
                        row.sourceKind,
                    sourceId =
                        row.sourceId,
                    expectedSourceRevision =
                        row.sourceRevision,
                )
                ?: return VisualRecoveryResult.Missing

        val asset =
            fullContent.asVerifiedFullContentAsset()
                ?: return VisualRecoveryResult.Invalid

        // Called after verification and right before the bind, with the row whose revision is
        // about to be committed.
        beforeRevisionCommit(row)

        // A timeout yields null, which is treated like a failed bind.
        val bound =
            withTimeoutOrNull(
                VISUAL_POSTIMAGE_RECOVERY_TIMEOUT_MILLIS,
            ) {
                thumbnailMaterializer.bindCachedFullContentPostimageForRevision(
                    row = row,
                    asset = asset,
                )
            }

        if (bound == true) {
            return VisualRecoveryResult.Bound
        }

        // Rereads the row to tell a revision change apart from a bad asset. If the row is gone,
        // its null revision differs from a non-null recorded one and also counts as stale.
        val current =
            database.timelinePresentationDao()
                .get(
                    sourceKind =
                        row.sourceKind,
                    sourceId =
                        row.sourceId,
                )

        return if (
            current?.sourceRevision !=
            row.sourceRevision
        ) {
            VisualRecoveryResult.StaleRevision
        } else {
            VisualRecoveryResult.Invalid
        }
    }

    private suspend fun recoverRelayPostimage(
        row: TimelinePayloadPresentationEntity,
    ): VisualRecoveryResult {
        if (row.fileId.isNullOrBlank()) {
            return VisualRecoveryResult.NotApplicable
        }

        // Loads the attachment transport for the same source and folds it into the chat payload
        // passed to existingRelayFile.
        val transport =
            database
                .timelinePresentationDao()
                .attachmentTransport(
                    sourceKind = row.sourceKind,
                    sourceId = row.sourceId,
                )

        val payload =
            row.toParsedChatPayload(transport)

        val file =
            existingRelayFile(
                appContext,
                payload,
            ) ?: return VisualRecoveryResult.Missing

        // A check that times out counts as false, so the file is rejected as Invalid.
        val validForRevision =
            withTimeoutOrNull(
                VISUAL_POSTIMAGE_RECOVERY_TIMEOUT_MILLIS,
            ) {
                relayCacheMatchesPresentationRevision(
                    file = file,
                    row = row,
                )
            } ?: false

        if (!validForRevision) {
            return VisualRecoveryResult.Invalid
        }

        beforeRevisionCommit(row)

        val bound =
            withTimeoutOrNull(
                VISUAL_POSTIMAGE_RECOVERY_TIMEOUT_MILLIS,
            ) {
                thumbnailMaterializer.bindRelayPostimageForRevision(
                    row = row,
                    file = file,
                )
            }

        if (bound == true) {
            // Records the cached file as the local path with status ready_relay_cache and keeps
            // the existing preview path.
            val postimageState =
                database.timelinePresentationDao()
                    .updateMaterializationForRevision(
                        sourceKind =
                            row.sourceKind,
                        sourceId =
                            row.sourceId,
                        expectedSourceRevision =
                            row.sourceRevision,
                        localPath =
                            file.absolutePath,
                        previewPath =
                            row.previewPath,
                        status =
                            "ready_relay_cache",
                        error =
                            null,
                    )

            // Exactly one updated row means the revision was still current.
            return if (postimageState == 1) {
                VisualRecoveryResult.Bound
            } else {
                VisualRecoveryResult.StaleRevision
            }
        }

        // The same revision reread as in the inline path.
        val current =
            database.timelinePresentationDao()
                .get(
                    sourceKind =
                        row.sourceKind,
                    sourceId =
                        row.sourceId,
                )

        return if (
            current?.sourceRevision !=
            row.sourceRevision
        ) {
            VisualRecoveryResult.StaleRevision
        } else {
            VisualRecoveryResult.Invalid
        }
    }
}

/**
 * Example: kind chat and id 42 give chat:42. This string keys priority lists, retry ownership and
 * marker names.
 */
internal fun TimelinePayloadPresentationEntity.ownerId(): String =
    "$sourceKind:$sourceId"

/**
 * Example: revision 7 of chat:42 gives chat:42:7, so each revision of an owner gets its own retry
 * entry.
 */
internal fun TimelinePayloadPresentationEntity.revisionKey(): String =
    "${ownerId()}:$sourceRevision"

private const val maximumRecoverySourceBytes: Long = 64L * 1024L * 1024L
private const val maximumVisualDecodeMillis: Long = 5_000L
private const val maximumRelayHashMillis: Long = 5_000L
/**
 * Caps both the caller's owner list and the merged list of due and requested owners in one slice.
 */
private const val maximumVisualRecoveryPriorityOwners = 96
private const val maximumDurableRetryMarkers = 2_000
private const val minimumRetryDelayMillis: Long = 30_000L

/**
 * Same text as VISUAL_POSTIMAGE_CURSOR_SOURCE, which the class itself uses.
 */
internal const val visualRecoveryCursorMarker =
    "timeline_visual_postimage_cursor_v1"
/**
 * Same text as RETRY_SOURCE_PREFIX. Markers are written with this prefix and read back with that
 * one, so the two must stay equal.
 */
internal const val visualRecoveryRetryMarkerPrefix =
    "timeline_visual_postimage_retry_v1:"

private const val minimumHistoryRowsPerSlice = 1
internal const val defaultVisualRecoveryRowsPerSlice = 8
internal const val maximumVisualRecoveryRowsPerSlice = 12
/**
 * Lowercase only; expected digests are lowercased before matching.
 */
private val sha256Regex = Regex("^[0-9a-f]{64}$")

/**
 * Accepts the file only if it is a readable, non-empty regular file within the
 * byte budget, matches the recorded size (when one is set), and, when a SHA-256
 * is recorded, has a valid hex ID whose digest equals the file contents.
 */
internal suspend fun File.matchesTypedRelayMetadata(
    presentation: TimelinePayloadPresentationEntity,
): Boolean {
    if (!isFile || !canRead() || length() <= 0L || length() > maximumRecoverySourceBytes) {
        return false
    }
    // A null or non-positive sizeBytes means there is no size to check.
    if (presentation.sizeBytes?.takeIf { it > 0L }?.let { length() != it } == true) {
        return false
    }
    // Trimmed and lowercased so an uppercase recorded digest still equals the lowercase output of
    // sha256Hex. With no digest, the file and size checks alone decide.
    val expected = presentation.sha256Hex?.trim()?.lowercase().orEmpty()
    if (expected.isEmpty()) {
        return true
    }
    if (!sha256Regex.matches(expected)) {
        return false
    }
    // Hashes the whole file, so the cost is bounded by the 64 MiB limit checked above.
    return sha256Hex() == expected
}

/**
 * Streams the file in 32 KiB chunks and returns 64 lowercase hex characters.
 */
private suspend fun File.sha256Hex(): String {
    return FileInputStream(this).use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        while (true) {
            // Checks for cancellation between chunks, so a surrounding timeout can stop hashing a
            // large file.
            coroutineContext.ensureActive()
            val read = input.read(buffer)
            if (read < 0) {
                break
            }
            if (read > 0) {
                digest.update(buffer, 0, read)
            }
        }
        // For a Byte, %02x prints its unsigned value; for example, -1 becomes ff.
        digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}

/**
 * There is one marker per owner, so a retry for a newer revision overwrites the older one's
 * marker.
 */
internal fun retryMarkerSource(ownerId: String): String =
    "$visualRecoveryRetryMarkerPrefix$ownerId"
