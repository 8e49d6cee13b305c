/*
 * Provides helpers for the local data repositories covering group participant address checks,
 * contextual alias matching, media poster fingerprints, timeline viewport interests and the bitmap
 * snapshots built from them. Viewport interests can be merged, checked for coverage and turned
 * into an ordered list of `kind:id` owner ids around the visible rows. Compact blob rows and
 * metadata are then budgeted by bytes with visible owners first, and filtered against the current
 * presentation rows. Decoded bitmaps are carried from one snapshot to the next under a byte and
 * owner budget and indexed per source. Three conflated single-flight flow operators run one
 * transform at a time, keep only the newest pending request, and drop results a newer request or
 * authority change made stale.
 */
package com.alnemex.android.db

import com.alnemex.android.protocol.ParsedAlneMexGroupEvent
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

private const val PUBLIC_ALNEMEX_GROUP_ID = "kg2_alnemex_group_public_v1"

private const val modernContextualPayloadType = "kasia/contextual-v1"

private const val modernReplyLanePayloadPattern = "ciph_msg:1:comm:kbr1%__kbs1:%"

private const val contactInviteChainPreparedState = "prepared"

private const val contactInviteChainReservedState = "reserved"

private const val contactInviteChainSubmittedState = "submitted"

private const val contactInviteChainAcceptedState = "accepted"

private const val maxRememberedReadAuthorities = 512

private const val messageUnreadLookupChunkSize = 400

/**
 * Twenty-four hours in milliseconds.
 */
private const val PUBLIC_ALNEMEX_GROUP_RETENTION_MILLIS = 24L * 60L * 60L * 1_000L

private const val maximumRetainedProfileAvatarRows = 192

private const val maximumRetainedGroupAvatarRows = 96

private const val DEFAULT_GROUP_ACTIVE_TIMELINE_LIMIT = 500

private const val MAX_GROUP_ACTIVE_TIMELINE_LIMIT = 1000

private const val GROUP_REACTION_CONTROL_MULTIPLIER = 20

private const val MAX_GROUP_REACTION_CONTROL_LIMIT = 10000

const val activeScrollTimelineBlobOwnerCount = 8

/**
 * Owner count used when an interest with visible sources requests none, both when merging
 * interests and when choosing blob owners.
 */
const val initialTimelineBlobOwnerCount = 16

const val prefetchedTimelineBlobOwnerCount = 16

const val settledChatTimelineBlobOwnerCount = 16

/**
 * Hard owner cap: merged interests keep at most this many distinct visible sources, and
 * timelineBlobInterestOwnerIds never returns more ids than this.
 */
const val maximumTimelineBlobInterestOwnerCount = 16

/**
 * Default 24 MiB byte budget for both compact blob budgeting and metadata selection.
 */
const val maximumTimelineCompactBlobSnapshotBytes = 24 * 1024 * 1024

const val maximumTimelineDecodedSnapshotBytes = 24 * 1024 * 1024

/**
 * Default owner cap for bitmap continuity and the cap on entries in the bitmap overlay index.
 */
const val maximumTimelineDecodedSnapshotOwnerCount = 32

const val maximumTimelineDecodedSnapshotDecodeAttempts = 32

const val galleryForegroundPriority = 1

const val fullscreenGalleryForegroundPriority = 2

const val timelineArchiveViewportScopeKind = "archive"

const val timelineArchiveViewportScopeId = "all"

/**
 * True when the event carries no avatar update, or when it is an invite; a non-invite avatar
 * update therefore needs an existing group.
 */
fun ParsedAlneMexGroupEvent.canMaterializeAvatarWithoutExistingGroup(): Boolean = !hasAvatarUpdate || isInvite

internal fun GroupParticipantEntity.hasUsableGroupParticipantAddress(): Boolean =
    isUsableGroupParticipantAddress(address)

internal fun isUsableGroupParticipantAddress(value: String): Boolean {
    // Rejects blank values and anything holding JSON brackets or an `address` key, quoted plainly
    // or escaped; e.g. `{"address":"x"}` and `[a]` fail while ` Abc ` passes.
    val normalized = value.trim().lowercase(Locale.US)
    if (normalized.isEmpty()) return false
    return !(
        normalized.startsWith("{") ||
            normalized.startsWith("[") ||
            normalized.contains("{") ||
            normalized.contains("}") ||
            normalized.contains("[") ||
            normalized.contains("]") ||
            normalized.contains("\"address\"") ||
            normalized.contains("\\\"address\\\"")
        )
}

/**
 * Matches a hex run of at least 12 characters, or a token prefixed `crin_` or `kbr1_`, each
 * optionally followed by `__` and an alphanumeric suffix; lowercasing first makes it
 * case-insensitive, so `KBR1_ab__x9` matches and `kbr1-ab` does not.
 */
internal fun String.isAlneMexTechnicalContextualAliasForRepository(): Boolean =
    lowercase(Locale.US).matches(
        Regex("^([0-9a-f]{12,}|crin_[a-z0-9_]+|kbr1_[a-z0-9_]+)(?:__[a-z0-9]+)?$"),
    )

/**
 * The JvmName keeps this plain form apart from the extension, which would otherwise compile to a
 * static method with the same name and a single String parameter.
 */
@JvmName("isAlneMexTechnicalContextualAliasForRepositoryOf")
internal fun isAlneMexTechnicalContextualAliasForRepository(value: String): Boolean =
    value.isAlneMexTechnicalContextualAliasForRepository()

fun exactTimelineMediaPosterBindingFingerprint(
    row: TimelineCompactAssetBlobRow,
    sourceKind: String,
    sourceId: String,
    sourceRevision: String,
): TimelineMediaPosterBindingFingerprint? {
    // The row must match these exactly; e.g. kind `msg`, id ` 7 ` and revision `r3` expect owner
    // `msg:7` and revision `r3:media`.
    val expectedOwnerId = "${sourceKind.trim()}:${sourceId.trim()}"
    val expectedRevisionId = "${sourceRevision.trim()}:media"
    // A missing or blank asset id or content hash yields null before any comparison is made.
    val assetId = row.assetId?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // The hash is trimmed and lowercased, so its stored case does not matter, while the row's
    // owner, role and revision are compared untrimmed.
    val contentSha256Hex = row.contentSha256Hex
        ?.trim()
        ?.lowercase(Locale.US)
        ?.takeIf(String::isNotEmpty)
        ?: return null
    val fingerprint = TimelineMediaPosterBindingFingerprint(
        row.ownerId,
        row.role,
        row.revisionId,
        assetId,
        contentSha256Hex,
    )
    // The fingerprint is returned only for a `media` row in state `ready` whose owner and revision
    // equal the expected values; any mismatch gives null.
    return fingerprint.takeIf {
        it.ownerId == expectedOwnerId &&
            it.role == "media" &&
            it.revisionId == expectedRevisionId &&
            row.state == "ready"
    }
}

fun exactTimelineMediaPosterBindingFingerprint(
    row: TimelineCompactAssetMetadataRow,
    sourceKind: String,
    sourceId: String,
    sourceRevision: String,
): TimelineMediaPosterBindingFingerprint? {
    val expectedOwnerId = "${sourceKind.trim()}:${sourceId.trim()}"
    val expectedRevisionId = "${sourceRevision.trim()}:media"
    val assetId = row.assetId?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val contentSha256Hex = row.contentSha256Hex
        ?.trim()
        ?.lowercase(Locale.US)
        ?.takeIf(String::isNotEmpty)
        ?: return null
    val fingerprint = TimelineMediaPosterBindingFingerprint(
        row.ownerId,
        row.role,
        row.revisionId,
        assetId,
        contentSha256Hex,
    )
    // Same rules as the blob-row overload, plus a recorded byte count from 1 byte to 1 MiB
    // inclusive; a 0-byte or 2 MiB row gives null.
    return fingerprint.takeIf {
        it.ownerId == expectedOwnerId &&
            it.role == "media" &&
            it.revisionId == expectedRevisionId &&
            row.state == "ready" &&
            row.byteCount in 1L..1_048_576L
    }
}

// Any read failure other than cancellation or a VM error surfaces as the failed snapshot instead of stale content.
fun Flow<TimelinePresentationSnapshot>.failClosedTimelinePresentationReads(): Flow<TimelinePresentationSnapshot> =
    catch { error ->
        if (error is CancellationException || error is VirtualMachineError) throw error
        // After catch handles an error the upstream is finished, so Failed is the last value this
        // flow emits.
        emit(TimelinePresentationSnapshot.Failed)
    }

fun mergeTimelineViewportInterests(
    interests: Collection<TimelinePresentationViewportInterest>,
): TimelinePresentationViewportInterest {
    // No interests gives a default interest.
    if (interests.isEmpty()) return TimelinePresentationViewportInterest()
    // Visible sources are joined in collection order, de-duplicated and capped at 16, so sources
    // from later interests can be cut off.
    val visibleSources = interests.asSequence()
        .flatMap { interest -> interest.visibleSources.asSequence() }
        .distinct()
        .take(maximumTimelineBlobInterestOwnerCount)
        .toList()
    // The last non-idle direction wins; the result is Idle only when every interest is idle.
    val direction = interests.lastOrNull { it.direction != TimelineViewportDirection.Idle }?.direction
        ?: TimelineViewportDirection.Idle
    // Interests with no visible sources do not vote; each other one votes its requested count, or
    // 16 if none, and the largest wins. E.g. votes of 8 and null give 16, and null results when no
    // interest shows anything.
    val requestedOwnerCount = interests.mapNotNull { interest ->
        if (interest.visibleSources.isEmpty()) {
            null
        } else {
            interest.requestedOwnerCount ?: initialTimelineBlobOwnerCount
        }
    }.maxOrNull()
    // The bitmap surface comes from the last interest that has visible sources.
    val bitmapSurface = interests.lastOrNull { it.visibleSources.isNotEmpty() }?.bitmapSurface
        ?: SqlPresentationBitmapSurface.Timeline
    // Quote thumbnails are included when any interest with visible sources asks for them.
    val includeQuoteThumbnails = interests.any { it.visibleSources.isNotEmpty() && it.includeQuoteThumbnails }
    return TimelinePresentationViewportInterest(
        visibleSources = visibleSources,
        direction = direction,
        requestedOwnerCount = requestedOwnerCount,
        bitmapSurface = bitmapSurface,
        includeQuoteThumbnails = includeQuoteThumbnails,
    )
}

/**
 * The foreground interest replaces the underlying one when it is exclusive or has visible sources;
 * an empty non-exclusive foreground falls through to the underlying interest.
 */
fun foregroundTimelineViewportInterest(
    underlying: TimelinePresentationViewportInterest,
    foreground: TimelinePresentationViewportInterest,
): TimelinePresentationViewportInterest =
    if (!foreground.exclusiveForeground && foreground.visibleSources.isEmpty()) underlying else foreground

private fun TimelineMetadataEmission.requiredVisibleSourcesForCurrentState(): List<TimelinePresentationSourceKey>? {
    // With no scope kind, the emission's own visible sources are required; a kind without an id
    // gives null, meaning no requirement can be determined, and otherwise the registry's answer is
    // returned as is.
    val scopeKind = timelineViewportScopeKind ?: return interest.visibleSources
    val scopeId = timelineViewportScopeId ?: return null
    return TimelinePresentationViewportRegistry.requiredVisibleSourcesIfCurrent(scopeKind, scopeId, interest)
}

/**
 * An empty requirement is met only by an empty active set; e.g. active [a] against required [] is
 * false, while active [a, b] against required [b] is true.
 */
fun <T> coversAllRequiredTimelineViewportSources(
    activeSources: Collection<T>,
    requiredSources: Collection<T>,
): Boolean = if (requiredSources.isEmpty()) activeSources.isEmpty() else activeSources.containsAll(requiredSources)

/**
 * The active surface must be of the same family and allow a maximum pixel size at least as large.
 */
fun timelineViewportBitmapSurfaceCovers(
    activeSurface: SqlPresentationBitmapSurface,
    requiredSurface: SqlPresentationBitmapSurface,
): Boolean = activeSurface.family == requiredSurface.family &&
    activeSurface.maximumPixelSize >= requiredSurface.maximumPixelSize

/**
 * An active emission covers the latest only when both share a metadata authority, the active one
 * includes quote thumbnails whenever the latest does, its bitmap surface covers the latest's, and
 * its visible sources contain every currently required source.
 */
internal fun overlappingTimelineViewportProgress(
    active: TimelineMetadataEmission,
    latest: TimelineMetadataEmission,
): Boolean {
    if (active.metadataAuthority != latest.metadataAuthority) return false
    if (!timelineViewportPresentationRolesCover(
            active.interest.includeQuoteThumbnails,
            latest.interest.includeQuoteThumbnails,
        )
    ) {
        return false
    }
    if (!timelineViewportBitmapSurfaceCovers(active.interest.bitmapSurface, latest.interest.bitmapSurface)) {
        return false
    }
    // A requirement that cannot be determined counts as not covered.
    val requiredSources = latest.requiredVisibleSourcesForCurrentState() ?: return false
    return coversAllRequiredTimelineViewportSources(active.interest.visibleSources, requiredSources)
}

// Visible owners get the byte budget first; rows that do not fit keep their metadata but lose their compact bytes.
fun budgetTimelineCompactBlobSnapshot(
    rows: List<TimelineCompactAssetBlobRow>,
    visibleOwnerIds: Set<String>,
    maximumBytes: Int = maximumTimelineCompactBlobSnapshotBytes,
): List<TimelineCompactAssetBlobRow> {
    if (rows.isEmpty()) return emptyList()
    // A negative budget acts as zero, so every row loses its compact bytes.
    val budget = maximumBytes.coerceAtLeast(0).toLong()
    val retained = BooleanArray(rows.size)
    var retainedBytes = 0L
    // sortedBy is stable, so visible rows keep their input order and come before all others; rows
    // without bytes are skipped and use no budget.
    for (index in rows.indices.sortedBy { if (rows[it].ownerId in visibleOwnerIds) 0 else 1 }) {
        val compactBytes = rows[index].compactBytes ?: continue
        val size = compactBytes.size.toLong()
        // The loop goes on after a miss, so smaller rows can still fit; e.g. budget 10 with
        // visible sizes 6, 6 and 3 keeps the first 6 and the 3.
        if (size <= budget - retainedBytes) {
            retained[index] = true
            retainedBytes += size
        }
    }
    // The output keeps the input order and length; only the compact bytes are cleared on rows that
    // were not retained.
    return rows.mapIndexed { index, row ->
        if (row.compactBytes != null && !retained[index]) row.copy(compactBytes = null) else row
    }
}

fun selectTimelineCompactBlobMetadataForMaterialization(
    rows: List<TimelineCompactAssetMetadataRow>,
    visibleOwnerIds: Collection<String>,
    maximumBytes: Int = maximumTimelineCompactBlobSnapshotBytes,
): List<TimelineCompactAssetMetadataRow> {
    // A zero or negative budget selects nothing.
    if (rows.isEmpty() || maximumBytes <= 0) return emptyList()
    val budget = maximumBytes.toLong()
    val selectedBindingRowIds = LinkedHashSet<Any?>()
    // Each distinct visible owner gets its rank in the given order; owners that are not visible
    // rank last, and ties fall back to the original row index.
    val visiblePriorityByOwner = visibleOwnerIds.asSequence()
        .distinct()
        .mapIndexed { index, ownerId -> ownerId to index }
        .toMap()
    var selectedBytes = 0L
    val order = rows.indices.sortedWith(
        compareBy<Int> { visiblePriorityByOwner[rows[it].ownerId] ?: Int.MAX_VALUE }.thenBy { it },
    )
    for (index in order) {
        val row = rows[index]
        val byteCount = row.byteCount
        // A binding row id is charged once and later rows with the same id are not charged again;
        // a row with a zero or negative byte count never selects its id.
        if (row.bindingRowId !in selectedBindingRowIds && byteCount > 0L && byteCount <= budget - selectedBytes) {
            selectedBindingRowIds.add(row.bindingRowId)
            selectedBytes += byteCount
        }
    }
    // Every row whose binding id was selected is returned in input order, including uncharged
    // duplicates; e.g. two 5-byte rows sharing id 1 cost 5 bytes and both come back.
    return rows.filter { it.bindingRowId in selectedBindingRowIds }
}

fun filterTimelineCompactBlobMetadataRowsForEmission(
    rows: List<TimelineCompactAssetMetadataRow>,
    presentations: List<TimelinePresentationRenderRow>,
    includeQuoteThumbnails: Boolean = true,
): List<TimelineCompactAssetMetadataRow> {
    // Presentations are keyed by `kind:id` to match row owner ids; for a duplicate key the last
    // presentation wins.
    val presentationByOwner = presentations.associateBy {
        "${it.presentation.sourceKind}:${it.presentation.sourceId}"
    }
    return rows.filter { row ->
        val presentation = presentationByOwner[row.ownerId]?.presentation ?: return@filter false
        // Media rows must carry the presentation's current revision suffixed `:media`; quote
        // thumbnails must match the quoted thumbnail asset id and are dropped when thumbnails are
        // excluded; every other role is dropped.
        when (row.role) {
            "media" -> row.revisionId == "${presentation.sourceRevision}:media"
            "quote_thumbnail" -> includeQuoteThumbnails &&
                row.assetId != null &&
                row.assetId == presentation.quotedThumbnailAssetId
            else -> false
        }
    }
}

fun filterTimelineCompactBlobRowsForEmission(
    rows: List<TimelineCompactAssetBlobRow>,
    presentations: List<TimelinePresentationRenderRow>,
): List<TimelineCompactAssetBlobRow> {
    val presentationByOwner = presentations.associateBy {
        "${it.presentation.sourceKind}:${it.presentation.sourceId}"
    }
    return rows.filter { row ->
        val presentation = presentationByOwner[row.ownerId]?.presentation ?: return@filter false
        // Same matching as the metadata filter, except that quote thumbnails are always eligible
        // here.
        when (row.role) {
            "media" -> row.revisionId == "${presentation.sourceRevision}:media"
            "quote_thumbnail" -> row.assetId != null && row.assetId == presentation.quotedThumbnailAssetId
            else -> false
        }
    }
}

/**
 * seed runs each time the flow is collected, and its value is emitted before the first upstream
 * value.
 */
fun <T> Flow<T>.emitSqlPresentationScopeSeed(seed: () -> T): Flow<T> = onStart { emit(seed()) }

// Only the newest request is kept while a transform runs; a result is sent only if no newer request superseded it.
fun <T, R> Flow<T>.mapConflatedSingleFlight(
    shouldTransform: (T) -> Boolean = { true },
    transform: suspend (T) -> R,
): Flow<R> = channelFlow {
    // requestGeneration numbers the requests and latestGeneration records the newest, so a
    // finished transform can tell whether it was overtaken.
    val requestGeneration = AtomicLong(0L)
    val latestGeneration = AtomicLong(0L)
    // A conflated channel holds only the newest unsent request, so at most one request waits while
    // a transform runs.
    val requests = Channel<ConflatedSingleFlightRequest<T>>(Channel.CONFLATED)
    // Collecting upstream in its own coroutine lets new values arrive while the transform
    // suspends.
    val upstream = launch {
        this@mapConflatedSingleFlight.collect { value ->
            if (!shouldTransform(value)) return@collect
            // Values rejected by shouldTransform take no generation and so never cause a pending
            // result to be dropped.
            val generation = requestGeneration.incrementAndGet()
            latestGeneration.set(generation)
            requests.send(ConflatedSingleFlightRequest(generation = generation, value = value))
        }
    }
    try {
        for (request in requests) {
            val result = transform(request.value)
            // E.g. request 1 is transforming while values 2 and 3 arrive; 3 overwrites 2 in the
            // channel, the result for 1 is dropped because the latest is 3, then 3 runs and is
            // sent.
            if (request.generation == latestGeneration.get()) {
                send(result)
            }
        }
    } finally {
        // On cancellation or a transform failure, the upstream collector and the request channel
        // are both torn down.
        upstream.cancel()
        requests.cancel()
    }
}

// Results are dropped only when the authority changed while the transform was running.
fun <T, R, A> Flow<T>.mapConflatedSingleFlightWithinAuthority(
    authorityOf: (T) -> A,
    shouldTransform: (T) -> Boolean = { true },
    transform: suspend (T) -> R,
): Flow<R> = channelFlow {
    // The generation rises whenever authorityOf returns a value different from the previous one;
    // the first value always starts generation 1.
    val authorityGeneration = AtomicLong(0L)
    val requests = Channel<AuthorityConflatedSingleFlightRequest<T>>(Channel.CONFLATED)
    val upstream = launch {
        var currentAuthority: Any? = null
        // The separate flag lets a null authority count as a real first authority rather than as
        // unset.
        var hasAuthority = false
        this@mapConflatedSingleFlightWithinAuthority.collect { value ->
            val authority = authorityOf(value)
            if (!hasAuthority || authority != currentAuthority) {
                currentAuthority = authority
                hasAuthority = true
                authorityGeneration.incrementAndGet()
            }
            // Authority changes are recorded even for values that are not transformed, so a
            // skipped value from a new authority still invalidates the result in flight.
            if (shouldTransform(value)) {
                requests.send(AuthorityConflatedSingleFlightRequest(authorityGeneration.get(), value))
            }
        }
    }
    try {
        for (request in requests) {
            val result = transform(request.value)
            // E.g. a request from generation 1 is running when a new authority arrives; the
            // generation becomes 2 and that result is dropped, whereas newer values under the same
            // authority leave it to be sent.
            if (request.authorityGeneration == authorityGeneration.get()) {
                send(result)
            }
        }
    } finally {
        upstream.cancel()
        requests.cancel()
    }
}

internal fun <T, R, A> Flow<T>.mapGuardedConflatedSingleFlightWithinAuthority(
    authorityOf: (T) -> A,
    shouldTransform: (T) -> Boolean = { true },
    progressIsRelevant: (T, T) -> Boolean,
    transform: suspend (T, ConflatedSingleFlightProgressGuard<T>) -> R?,
): Flow<R> = channelFlow {
    // Every upstream value gets a sequence number, whether or not it is transformed.
    val requestSequence = AtomicLong(0L)
    val authorityGeneration = AtomicLong(0L)
    val latestRequest = AtomicReference<GuardedAuthorityConflatedSingleFlightRequest<T>?>(null)
    val requests = Channel<GuardedAuthorityConflatedSingleFlightRequest<T>>(Channel.CONFLATED)
    val upstream = launch {
        var currentAuthority: Any? = null
        var hasAuthority = false
        this@mapGuardedConflatedSingleFlightWithinAuthority.collect { value ->
            val authority = authorityOf(value)
            if (!hasAuthority || authority != currentAuthority) {
                currentAuthority = authority
                hasAuthority = true
                authorityGeneration.incrementAndGet()
            }
            val request = GuardedAuthorityConflatedSingleFlightRequest(
                requestGeneration = requestSequence.incrementAndGet(),
                authorityGeneration = authorityGeneration.get(),
                value = value,
            )
            // The newest request is recorded before filtering, so values that shouldTransform
            // rejects still show up as the latest request.
            latestRequest.set(request)
            if (shouldTransform(value)) {
                requests.send(request)
            }
        }
    }
    try {
        for (request in requests) {
            // A fresh guard for each request receives that request, the latest-request holder, the
            // authority counter and progressIsRelevant, and is passed to the transform.
            val guard = ConflatedSingleFlightProgressGuard(request, latestRequest, authorityGeneration, progressIsRelevant)
            val result = transform(request.value, guard)
            // A null result is never sent; a non-null one is sent only if the guard reports it
            // still useful once the transform has finished.
            if (result != null && guard.isUseful()) {
                send(result)
            }
        }
    } finally {
        upstream.cancel()
        requests.cancel()
    }
}

// Visible rows come first, then neighbours around each visible run are added ring by ring in scroll direction.
fun timelineBlobInterestOwnerIds(
    presentations: List<TimelinePayloadPresentationEntity>,
    interest: TimelinePresentationViewportInterest,
): List<String> {
    if (presentations.isEmpty()) return emptyList()
    // An exclusive foreground with nothing visible selects no owners at all, rather than the
    // fallback tail used below.
    if (interest.exclusiveForeground && interest.visibleSources.isEmpty()) return emptyList()
    // Maps each source key to its list index; for a duplicate key the last index wins.
    val indexBySource = presentations.mapIndexed { index, entity ->
        TimelinePresentationSourceKey(entity.sourceKind, entity.sourceId) to index
    }.toMap()
    // Visible sources missing from the presentations are ignored, and indices are sorted
    // ascending.
    val visibleIndices = interest.visibleSources.mapNotNull { indexBySource[it] }.distinct().sorted()
    val selectedIndices = if (visibleIndices.isNotEmpty()) {
        // The requested count, or 16, is raised to cover the visible rows and capped at 16; e.g. a
        // request of 4 with 6 visible gives 6, and a request of 40 gives 16.
        val targetCount = (interest.requestedOwnerCount ?: initialTimelineBlobOwnerCount).coerceIn(
            minOf(visibleIndices.size, maximumTimelineBlobInterestOwnerCount),
            maximumTimelineBlobInterestOwnerCount,
        )
        // Splits the sorted visible indices into contiguous runs; e.g. 3, 4, 5 and 9 become runs
        // 3..5 and 9..9.
        val runs = buildList {
            var runStart = visibleIndices.first()
            var runEnd = runStart
            for (index in visibleIndices.drop(1)) {
                if (index != runEnd + 1) {
                    add(runStart..runEnd)
                    runStart = index
                }
                runEnd = index
            }
            add(runStart..runEnd)
        }
        val selected = LinkedHashSet<Int>(targetCount)
        // At most 16 visible indices are seeded, lowest first.
        for (index in visibleIndices.take(maximumTimelineBlobInterestOwnerCount)) {
            selected.add(index)
        }
        // Ring by ring, each run is widened by one index on each side until the target is reached.
        // E.g. runs 3..5 and 9..9 in 20 rows, TowardNewer, target 8: ring 1 adds 6, 2, 10 and 8.
        var distance = 1
        while (selected.size < targetCount) {
            var added = false
            for (run in runs) {
                val before = run.first - distance
                val after = run.last + distance
                // TowardOlder tries the lower index first and TowardNewer the higher; Idle
                // alternates between rings, taking the lower index first on odd distances.
                val candidates = when (interest.direction) {
                    TimelineViewportDirection.TowardOlder -> listOf(before, after)
                    TimelineViewportDirection.TowardNewer -> listOf(after, before)
                    TimelineViewportDirection.Idle ->
                        if (distance % 2 == 1) listOf(before, after) else listOf(after, before)
                }
                for (candidate in candidates) {
                    // Candidates out of range or already selected are skipped, and the target
                    // check can stop filling partway through a ring.
                    if (selected.size < targetCount &&
                        candidate >= 0 &&
                        candidate < presentations.size &&
                        selected.add(candidate)
                    ) {
                        added = true
                    }
                }
            }
            // Stops once a whole pass adds nothing and the ring has moved past the list size, so a
            // target larger than the list cannot loop forever.
            if (!added && distance > presentations.size) break
            distance++
        }
        // Owners are returned in list order, not in the order they were picked.
        selected.sorted()
    } else {
        // Visible sources given but none found yields nothing; with no visible sources at all, the
        // last 16 rows are used, or every row when there are fewer.
        if (interest.visibleSources.isNotEmpty()) return emptyList()
        ((presentations.size - maximumTimelineBlobInterestOwnerCount).coerceAtLeast(0) until presentations.size).toList()
    }
    return selectedIndices.map { index ->
        val entity = presentations[index]
        "${entity.sourceKind}:${entity.sourceId}"
    }
}

/**
 * Trims the value and turns null or blank into null.
 */
internal fun stableSqlBitmapIdentity(value: String?): String? = value?.trim()?.takeIf(String::isNotEmpty)
/**
 * The JvmName keeps this extension apart from the plain function of the same name, which takes one
 * nullable String.
 */
@JvmName("stableSqlBitmapIdentityOf")
internal fun String?.stableSqlBitmapIdentity(): String? = stableSqlBitmapIdentity(this)

private fun TimelinePresentationRenderModel.ownerId(): String =
    "${row.presentation.sourceKind}:${row.presentation.sourceId}"

private fun TimelinePresentationRenderModel.exactRevisionKey(): String =
    "${ownerId()}:${row.presentation.sourceRevision}"

/**
 * Prefers the compact SHA-256 hex, then the media asset id, then a revision key; e.g. with
 * neither, owner `msg:7` at revision `r3` expects `msg:7:r3:media`.
 */
private fun TimelinePresentationRenderModel.expectedMediaBitmapIdentity(): String {
    val presentation = row.presentation
    return stableSqlBitmapIdentity(row.mediaCompactSha256Hex)
        ?: stableSqlBitmapIdentity(presentation.mediaAssetId)
        ?: "${exactRevisionKey()}:media"
}

private fun TimelinePresentationRenderModel.expectedQuoteBitmapIdentity(): String {
    val presentation = row.presentation
    return stableSqlBitmapIdentity(row.quoteCompactSha256Hex)
        ?: stableSqlBitmapIdentity(presentation.quotedThumbnailAssetId)
        ?: "${exactRevisionKey()}:quote"
}

/**
 * A bitmap is usable only when its identity matches exactly and it has not been recycled.
 */
private fun SqlCompactBitmap?.exactUsableBitmap(identity: String): SqlCompactBitmap? =
    this?.takeIf { it.identity == identity && !it.bitmap.isRecycled }

fun TimelinePresentationSnapshot.withBoundedBitmapOverlayIndex(): TimelinePresentationSnapshot {
    if (renderRows.isEmpty()) {
        // With no rows the overlay index is cleared, and the same instance is returned when the
        // index is already empty.
        return if (bitmapOverlayBySource.isNotEmpty()) copy(bitmapOverlayBySource = emptyMap()) else this
    }
    val overlays = LinkedHashMap<TimelinePresentationSourceKey, TimelinePresentationBitmapOverlay>(
        maximumTimelineDecodedSnapshotOwnerCount,
    )
    // Only the first 32 rows that hold any bitmap are indexed, in row order; later bitmap rows get
    // no overlay.
    val bitmapRows = renderRows.asSequence()
        .filter { model -> model.mediaBitmap != null || model.quoteBitmap != null }
        .take(maximumTimelineDecodedSnapshotOwnerCount)
    for (model in bitmapRows) {
        val presentation = model.row.presentation
        // A repeated source key overwrites the earlier entry, so the index can hold fewer entries
        // than rows taken.
        overlays[TimelinePresentationSourceKey(presentation.sourceKind, presentation.sourceId)] =
            TimelinePresentationBitmapOverlay(
                presentation.sourceRevision,
                model.mediaBitmap,
                model.quoteBitmap,
                model.row.mediaCompactWidth,
                model.row.mediaCompactHeight,
            )
    }
    check(overlays.size <= maximumTimelineDecodedSnapshotOwnerCount) {
        "Timeline bitmap overlay exceeded hard owner limit."
    }
    // The same snapshot is returned when the index is unchanged, so no new copy is made.
    return if (bitmapOverlayBySource != overlays) copy(bitmapOverlayBySource = overlays) else this
}

// Current bitmaps are admitted to the budget before bitmaps carried over from the previous snapshot.
fun preserveExactTimelineBitmapContinuity(
    previous: TimelinePresentationSnapshot?,
    current: TimelinePresentationSnapshot,
    maximumBytes: Long = maximumTimelineDecodedSnapshotBytes.toLong(),
    maximumOwners: Int = maximumTimelineDecodedSnapshotOwnerCount,
): TimelinePresentationSnapshot {
    // Continuity is attempted only between two authoritative snapshots with no read failure;
    // otherwise the current snapshot is just re-indexed.
    if (previous == null ||
        !previous.metadataAuthoritative ||
        !current.metadataAuthoritative ||
        current.hasReadFailure
    ) {
        return current.withBoundedBitmapOverlayIndex()
    }
    // Previous rows are matched on the exact `kind:id:revision` key, so a row whose revision
    // changed never inherits a bitmap.
    val previousByRevision = previous.renderRows.associateBy { it.exactRevisionKey() }
    // Every bitmap is offered to this budget under its owner id, and only bitmaps that admit
    // accepts are kept.
    val budget = SqlPresentationDecodedSnapshotBudget(maximumBytes, maximumOwners)

    data class BitmapCandidates(
        val currentMedia: SqlCompactBitmap?,
        val currentQuote: SqlCompactBitmap?,
        val previousMedia: SqlCompactBitmap?,
        val previousQuote: SqlCompactBitmap?,
    )

    val candidates = current.renderRows.map { model ->
        val mediaIdentity = model.expectedMediaBitmapIdentity()
        val quoteIdentity = model.expectedQuoteBitmapIdentity()
        val previousModel = previousByRevision[model.exactRevisionKey()]
        // A previous bitmap must also carry the identity the current row expects, so a stale image
        // is never shown for new content.
        BitmapCandidates(
            model.mediaBitmap.exactUsableBitmap(mediaIdentity),
            model.quoteBitmap.exactUsableBitmap(quoteIdentity),
            previousModel?.mediaBitmap.exactUsableBitmap(mediaIdentity),
            previousModel?.quoteBitmap.exactUsableBitmap(quoteIdentity),
        )
    }
    val mediaBitmaps = arrayOfNulls<SqlCompactBitmap>(current.renderRows.size)
    val quoteBitmaps = arrayOfNulls<SqlCompactBitmap>(current.renderRows.size)
    // First pass: bitmaps decoded for the current snapshot claim the budget in row order.
    candidates.forEachIndexed { index, candidate ->
        val ownerId = current.renderRows[index].ownerId()
        val currentMedia = candidate.currentMedia
        if (currentMedia != null && budget.admit(ownerId, listOf(currentMedia))) {
            mediaBitmaps[index] = currentMedia
        }
        val currentQuote = candidate.currentQuote
        if (currentQuote != null && budget.admit(ownerId, listOf(currentQuote))) {
            quoteBitmaps[index] = currentQuote
        }
    }
    // Second pass: bitmaps from the previous snapshot only fill slots that the first pass left
    // empty.
    candidates.forEachIndexed { index, candidate ->
        val ownerId = current.renderRows[index].ownerId()
        if (mediaBitmaps[index] == null) {
            val previousMedia = candidate.previousMedia
            if (previousMedia != null && budget.admit(ownerId, listOf(previousMedia))) {
                mediaBitmaps[index] = previousMedia
            }
        }
        if (quoteBitmaps[index] == null) {
            val previousQuote = candidate.previousQuote
            if (previousQuote != null && budget.admit(ownerId, listOf(previousQuote))) {
                quoteBitmaps[index] = previousQuote
            }
        }
    }
    val renderRows = current.renderRows.mapIndexed { index, model ->
        val retained = model.copy(mediaBitmap = mediaBitmaps[index], quoteBitmap = quoteBitmaps[index])
        // When the rebuilt row equals the previous model, the previous instance is reused.
        previousByRevision[model.exactRevisionKey()]?.takeIf { it == retained } ?: retained
    }
    // The budget's totals are stored on the snapshot before the overlay index is rebuilt from the
    // kept bitmaps.
    return current.copy(
        renderRows = renderRows,
        decodedBitmapBytes = budget.retainedBytes,
        decodedBitmapOwnerCount = budget.retainedOwnerCount,
    ).withBoundedBitmapOverlayIndex()
}

/**
 * This drops both compact byte arrays from every row.
 */
internal fun TimelinePresentationSnapshot.withoutRetainedCompactBlobBytes(): TimelinePresentationSnapshot =
    copy(
        renderRows = renderRows.map { model ->
            model.copy(row = model.row.copy(mediaCompactBytes = null, quoteCompactBytes = null))
        },
    )

/**
 * Uses the trimmed, lowercased avatarEventId when present; otherwise the event id if it starts
 * with `group_avatar_`, else an empty string.
 */
internal fun ParsedAlneMexGroupEvent.avatarRevisionIdForOrdering(): String = avatarEventId
    ?.trim()
    ?.lowercase(Locale.US)
    ?.takeIf(String::isNotEmpty)
    ?: eventId.trim().lowercase(Locale.US).takeIf { it.startsWith("group_avatar_") }.orEmpty()

/**
 * Only a seen event is skipped, and then only when it is not projected to the timeline or its
 * message projection already exists; a seen projected event without a projection is processed
 * again.
 */
fun shouldShortCircuitSeenGroupEvent(
    hasSeenEvent: Boolean,
    isProjectedTimelineEvent: Boolean,
    hasMessageProjection: Boolean,
): Boolean = hasSeenEvent && (!isProjectedTimelineEvent || hasMessageProjection)

/**
 * Coverage fails only when quote thumbnails are required and the active interest lacks them.
 */
fun timelineViewportPresentationRolesCover(
    activeIncludesQuoteThumbnails: Boolean,
    requiredIncludesQuoteThumbnails: Boolean,
): Boolean = !requiredIncludesQuoteThumbnails || activeIncludesQuoteThumbnails
