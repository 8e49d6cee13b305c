/*
 * Serves timeline, media-archive and avatar presentation data from the Room database as flows of
 * snapshots, and runs serialized backfills that fill in missing projections, full-content
 * postimages and avatar bindings. Each observe method normalizes its inputs and returns a single
 * Pending or empty emission when nothing usable remains; otherwise it restarts a per-scope
 * pipeline each time SqlPresentationBitmapMemory reports a new bitmap access scope. Viewport
 * snapshots are built from a metadata emission in stages: owner selection, a transactional blob
 * read, a byte fence, then per-owner bitmap decoding under a budget. A progress callback is
 * checked between the stages so that a superseded build stops with null. Avatar rows are kept in
 * two size-capped, access-ordered maps behind one lock, stored without their compact bytes and
 * tied to the bitmap scope they were recorded under. Each backfill kind holds its own mutex, so
 * two drains of the same kind do not overlap within one repository instance.
 */
package com.alnemex.android.db

import androidx.room.withTransaction
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * The mutexes, avatar maps and snapshot retainer belong to each instance, so the serialization and
 * reuse they give only cover callers that share the same repository object.
 */
internal class TimelinePresentationRepository(
    internal val database: AlneMexDatabase,
) {
    /**
     * Serializes backfillMissingTimelinePresentations, so a second caller waits for the first
     * drain to finish and then only sees what that drain left behind.
     */
    private val legacyProjectionBackfillMutex = Mutex()
    /**
     * Shared by the full and the slice postimage backfills, so a slice cannot interleave its batch
     * with a running full drain, nor the reverse.
     */
    private val fullContentPostimageBackfillMutex = Mutex()
    /**
     * Serializes backfillLegacyAvatarBindings in the same way as the projection mutex above.
     */
    private val legacyAvatarBackfillMutex = Mutex()
    /**
     * One monitor guards both avatar maps. Even a get moves an entry in an access-ordered
     * LinkedHashMap, so reads must hold this lock as well as writes.
     */
    private val avatarRowRetentionLock = Any()

    // Access-ordered maps, so trimOldest evicts the least recently used rows first.
    private val retainedProfileAvatarRows =
        LinkedHashMap<String, RetainedProfileAvatarRow>(192, 0.75f, true)
    /**
     * Capped at 96 entries by rememberGroupAvatarRows, while the profile map is capped at 192 by
     * rememberProfileAvatarRows.
     */
    private val retainedGroupAvatarRows =
        LinkedHashMap<String, RetainedGroupAvatarRow>(96, 0.75f, true)
    /**
     * Internal so that the scope pipelines, which receive this repository as a parameter, can
     * reach the same retainer that retainedScopeSnapshotOrPending seeds from.
     */
    internal val scopeSnapshotRetainer = TimelinePresentationScopeSnapshotRetainer()

    /**
     * Synchronous lookup of a retained scope snapshot. It normalizes its inputs exactly as
     * observeScope does, so both build the same retention key for the same request.
     */
    fun retainedScopeSnapshotOrPending(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
        limit: Int,
        includeControlRows: Boolean = true,
    ): TimelinePresentationSnapshot {
        val normalizedScopeKind = scopeKind.trim()
        val normalizedScopeId = scopeId.trim()
        // Trims each source kind, drops blanks and removes duplicates while keeping first-seen
        // order. For example, [" fast", "fast", ""] becomes ["fast"].
        val normalizedSourceKinds = sourceKinds.map(String::trim).filter(String::isNotEmpty).distinct()
        // A blank scope kind, a blank scope id, or no usable source kind means there is no scope
        // to look up, so Pending is returned without touching the retainer.
        if (normalizedScopeKind.isEmpty() || normalizedScopeId.isEmpty() || normalizedSourceKinds.isEmpty()) {
            return TimelinePresentationSnapshot.Pending
        }
        // The limit is clamped to 1..2000 before it enters the key, so a request for 5000 and one
        // for 2000 share one key, and 0 becomes 1.
        val key = TimelinePresentationScopeRetentionKey.normalized(
            scopeKind = normalizedScopeKind,
            scopeId = normalizedScopeId,
            sourceKinds = normalizedSourceKinds,
            limit = limit.coerceIn(1, 2000),
            includeControlRows = includeControlRows,
        )
        // The retainer is asked with the current bitmap access scope. A null answer, meaning
        // nothing usable is retained, is turned into Pending.
        return scopeSnapshotRetainer.seed(
            key = key,
            bitmapScope = SqlPresentationBitmapMemory.currentAccessScope(),
        ) ?: TimelinePresentationSnapshot.Pending
    }

    /**
     * Long-lived scope observer. Its normalization and key match retainedScopeSnapshotOrPending,
     * so a retained snapshot and the live stream refer to the same scope.
     */
    fun observeScope(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
        limit: Int,
        includeControlRows: Boolean = true,
    ): Flow<TimelinePresentationSnapshot> {
        val normalizedScopeKind = scopeKind.trim()
        val normalizedScopeId = scopeId.trim()
        val normalizedSourceKinds = sourceKinds.map(String::trim).filter(String::isNotEmpty).distinct()
        if (normalizedScopeKind.isEmpty() || normalizedScopeId.isEmpty() || normalizedSourceKinds.isEmpty()) {
            return flowOf(TimelinePresentationSnapshot.Pending)
        }
        val boundedLimit = limit.coerceIn(1, 2000)
        val normalizedKey = TimelinePresentationScopeRetentionKey.normalized(
            scopeKind = normalizedScopeKind,
            scopeId = normalizedScopeId,
            sourceKinds = normalizedSourceKinds,
            limit = boundedLimit,
            includeControlRows = includeControlRows,
        )
        // transformLatest cancels the pipeline of the previous bitmap access scope as soon as a
        // new scope is emitted, so a stream built against an old scope stops. flowOn moves the
        // upstream work to Dispatchers.Default, and failClosedTimelinePresentationReads, applied
        // after it, runs in the collector's context.
        return SqlPresentationBitmapMemory.observeAccessScope()
            .transformLatest { scope ->
                emitAll(
                    ObserveScopeFlatMapLatest(
                        repository = this@TimelinePresentationRepository,
                        retentionKey = normalizedKey,
                        normalizedScopeKind = normalizedScopeKind,
                        normalizedScopeId = normalizedScopeId,
                        normalizedSourceKinds = normalizedSourceKinds,
                        boundedLimit = boundedLimit,
                        includeControlRows = includeControlRows,
                    )(scope),
                )
            }
            .flowOn(Dispatchers.Default)
            .failClosedTimelinePresentationReads()
    }

    /**
     * One-shot load on Dispatchers.Default with no normalization of its own. Inside the lambda the
     * call resolves to the overload that takes a repository argument, not back to this member,
     * because this member has no repository parameter.
     */
    suspend fun loadScopeSnapshotOnce(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
        limit: Int,
        activeSource: TimelinePresentationSourceKey?,
    ): TimelinePresentationSnapshot = withContext(Dispatchers.Default) {
        loadScopeSnapshotOnce(
            scopeKind = scopeKind,
            scopeId = scopeId,
            sourceKinds = sourceKinds,
            repository = this@TimelinePresentationRepository,
            limit = limit,
            activeSource = activeSource,
        )
    }

    /**
     * Moves the exact-poster lookup to Dispatchers.Default and passes this repository explicitly.
     * A null result is returned to the caller unchanged.
     */
    suspend fun loadExactMediaPosterOnce(
        sourceKind: String,
        sourceId: String,
        expectedSourceRevision: String,
    ): SqlCompactBitmap? = withContext(Dispatchers.Default) {
        loadExactMediaPosterOnce(this@TimelinePresentationRepository, sourceKind, sourceId, expectedSourceRevision)
    }

    /**
     * Observes recent rows across every scope, so only source kinds and the 1..2000 limit are
     * normalized. The active flag is passed through to the pipeline unchanged.
     */
    fun observeRecentAcrossScopes(
        sourceKinds: List<String>,
        limit: Int,
        includeControlRows: Boolean = true,
        active: Boolean = true,
    ): Flow<TimelinePresentationSnapshot> {
        val normalizedSourceKinds = sourceKinds.map(String::trim).filter(String::isNotEmpty).distinct()
        if (normalizedSourceKinds.isEmpty()) return flowOf(TimelinePresentationSnapshot.Pending)
        val boundedLimit = limit.coerceIn(1, 2000)
        // Unlike observeScope, the pipeline here receives the transformLatest collector itself
        // (this) and emits into it directly instead of going through emitAll.
        return SqlPresentationBitmapMemory.observeAccessScope()
            .transformLatest { scope ->
                RecentAcrossScopesFlatMapLatest(
                    repository = this@TimelinePresentationRepository,
                    normalizedSourceKinds = normalizedSourceKinds,
                    boundedLimit = boundedLimit,
                    includeControlRows = includeControlRows,
                    active = active,
                )(this, scope)
            }
            .flowOn(Dispatchers.Default)
            .failClosedTimelinePresentationReads()
    }

    /**
     * The complete archive takes no limit, so unlike observeScope there is nothing to clamp. Only
     * the three identifiers are normalized and checked for blanks.
     */
    fun observeCompleteMediaArchiveScope(
        scopeKind: String,
        scopeId: String,
        sourceKinds: List<String>,
    ): Flow<TimelinePresentationSnapshot> {
        val normalizedScopeKind = scopeKind.trim()
        val normalizedScopeId = scopeId.trim()
        val normalizedSourceKinds = sourceKinds.map(String::trim).filter(String::isNotEmpty).distinct()
        if (normalizedScopeKind.isEmpty() || normalizedScopeId.isEmpty() || normalizedSourceKinds.isEmpty()) {
            return flowOf(TimelinePresentationSnapshot.Pending)
        }
        return SqlPresentationBitmapMemory.observeAccessScope()
            .transformLatest { scope ->
                ObserveCompleteMediaArchiveScopeFlatMapLatest(
                    repository = this@TimelinePresentationRepository,
                    normalizedScopeKind = normalizedScopeKind,
                    normalizedScopeId = normalizedScopeId,
                    normalizedSourceKinds = normalizedSourceKinds,
                )(this, scope)
            }
            .flowOn(Dispatchers.Default)
            .failClosedTimelinePresentationReads()
    }

    /**
     * Cross-scope archive variant. An empty list of source kinds after normalization yields a
     * single Pending instead of an unbounded query.
     */
    fun observeCompleteMediaArchiveAcrossScopes(
        sourceKinds: List<String>,
    ): Flow<TimelinePresentationSnapshot> {
        val normalizedSourceKinds = sourceKinds.map(String::trim).filter(String::isNotEmpty).distinct()
        if (normalizedSourceKinds.isEmpty()) return flowOf(TimelinePresentationSnapshot.Pending)
        return SqlPresentationBitmapMemory.observeAccessScope()
            .transformLatest { scope ->
                collectMediaArchiveAcrossScopes(scope, this@TimelinePresentationRepository, normalizedSourceKinds)
            }
            .flowOn(Dispatchers.Default)
            .failClosedTimelinePresentationReads()
    }

    /**
     * Wallet scope and owner addresses are trimmed and lowercased with Locale.US, so the case of
     * an address does not split keys and the result does not depend on the device locale.
     * presentationScope is passed through as given here; profileAvatarRetentionKey trims and
     * lowercases it when keys are built.
     */
    fun observeProfileAvatars(
        walletScope: String,
        presentationScope: String,
        ownerAddresses: Collection<String>,
    ): Flow<List<ProfileAvatarPresentationRenderModel>> {
        val normalizedWalletScope = walletScope.trim().lowercase(java.util.Locale.US)
        // take(16) applies after distinct, so at most 16 unique owners are observed. For example,
        // 20 inputs with four duplicates keep all 16 unique addresses, while 20 unique inputs keep
        // the first 16.
        val normalizedOwnerAddresses = ownerAddresses
            .map { it.trim().lowercase(java.util.Locale.US) }
            .filter(String::isNotEmpty)
            .distinct()
            .take(16)
        if (normalizedWalletScope.isEmpty() || normalizedOwnerAddresses.isEmpty()) {
            return flowOf(emptyList())
        }
        return SqlPresentationBitmapMemory.observeAccessScope().transformLatest { scope ->
            ProfileAvatarsFlatMapLatest(
                repository = this@TimelinePresentationRepository,
                normalizedWalletScope = normalizedWalletScope,
                presentationScope = presentationScope,
                normalizedOwners = normalizedOwnerAddresses,
            )(this, scope)
        }
            .flowOn(Dispatchers.Default)
    }

    /**
     * Group ids get the same trim, Locale.US lowercasing, de-duplication and 16-id cap as profile
     * owners. These normalized ids are also the exact keys of retainedGroupAvatarRows.
     */
    fun observeGroupAvatars(
        groupIds: Collection<String>,
    ): Flow<List<GroupAvatarPresentationRenderModel>> {
        val normalizedGroupIds = groupIds
            .map { it.trim().lowercase(java.util.Locale.US) }
            .filter(String::isNotEmpty)
            .distinct()
            .take(16)
        if (normalizedGroupIds.isEmpty()) return flowOf(emptyList())
        return SqlPresentationBitmapMemory.observeAccessScope().transformLatest { scope ->
            ObserveGroupAvatarsFlatMapLatest(this@TimelinePresentationRepository, normalizedGroupIds)(this, scope)
        }
            .flowOn(Dispatchers.Default)
    }
    /**
     * Records delivered avatar models for reuse under the scope they were built for. Nothing is
     * stored once that scope is no longer current, so rows are never filed under a scope that has
     * already been replaced.
     */
    internal fun rememberProfileAvatarRows(
        models: List<ProfileAvatarPresentationRenderModel>,
        bitmapAccessScope: SqlPresentationBitmapCacheScope,
    ) {
        if (models.isEmpty() || !SqlPresentationBitmapMemory.isCurrent(bitmapAccessScope)) return
        synchronized(avatarRowRetentionLock) {
            models.forEach { model ->
                val source = model.row
                val key = profileAvatarRetentionKey(source)
                // The compact bytes are dropped, so the map holds metadata only and stays small
                // even at 192 entries.
                val retainedRow = source.copy(compactBytes = null)
                // The decoded bitmap's identity is preferred. The fallback is called without
                // bytes, so it yields null for a row without a hash, asset id or revision id, and
                // such an entry carries no bitmap identity.
                val bitmapIdentity = model.avatarBitmap?.identity
                    ?: profileAvatarBitmapIdentity(source)
                // A later model for the same key replaces the earlier one, and because the map is
                // access-ordered, the write also makes that key the most recent.
                retainedProfileAvatarRows[key] = RetainedProfileAvatarRow(
                    row = retainedRow,
                    bitmapIdentity = bitmapIdentity,
                    bitmapScope = bitmapAccessScope,
                )
            }
            // Runs after the whole batch is inserted, so a batch larger than 192 keeps only its
            // last 192 keys, each put having moved its key to the newest end.
            retainedProfileAvatarRows.trimOldest(192)
        }
    }

    /**
     * Rebuilds models from retained rows in the order of normalizedOwnerAddresses. Owners with no
     * entry, or with an entry recorded under a different bitmap scope, are skipped, so the result
     * can be shorter than the input.
     */
    internal fun retainedProfileAvatarModels(
        walletScope: String,
        presentationScope: String,
        normalizedOwnerAddresses: List<String>,
        bitmapAccessScope: SqlPresentationBitmapCacheScope,
    ): List<ProfileAvatarPresentationRenderModel> {
        if (!SqlPresentationBitmapMemory.isCurrent(bitmapAccessScope)) return emptyList()
        // Only the map lookups happen under the lock. The bitmap lookups below run after it is
        // released, so the lock never waits on bitmap memory.
        val retained = synchronized(avatarRowRetentionLock) {
            normalizedOwnerAddresses.mapNotNull { ownerAddress ->
                val key = profileAvatarRetentionKey(walletScope, presentationScope, ownerAddress)
                retainedProfileAvatarRows[key]
                    ?.takeIf { it.bitmapScope == bitmapAccessScope }
            }
        }
        return retained.map { item ->
            ProfileAvatarPresentationRenderModel(
                row = item.row,
                avatarBitmap = SqlPresentationBitmapMemory.retained(
                    identity = item.bitmapIdentity,
                    surface = SqlPresentationBitmapSurface.Avatar,
                    expectedScope = bitmapAccessScope,
                ),
            )
        }
    }

    /**
     * Group counterpart of rememberProfileAvatarRows with the same scope gate and byte stripping,
     * capped at 96 entries.
     */
    internal fun rememberGroupAvatarRows(
        models: List<GroupAvatarPresentationRenderModel>,
        bitmapAccessScope: SqlPresentationBitmapCacheScope,
    ) {
        if (models.isEmpty() || !SqlPresentationBitmapMemory.isCurrent(bitmapAccessScope)) return
        synchronized(avatarRowRetentionLock) {
            models.forEach { model ->
                val source = model.row
                // Normalized the same way as in observeGroupAvatars, so retainedGroupAvatarModels
                // can look up directly with already-normalized ids.
                val key = source.groupId.trim().lowercase(java.util.Locale.US)
                val retainedRow = source.copy(compactBytes = null)
                val bitmapIdentity = model.avatarBitmap?.identity
                    ?: groupAvatarBitmapIdentity(source)
                retainedGroupAvatarRows[key] = RetainedGroupAvatarRow(
                    row = retainedRow,
                    bitmapIdentity = bitmapIdentity,
                    bitmapScope = bitmapAccessScope,
                )
            }
            retainedGroupAvatarRows.trimOldest(96)
        }
    }

    /**
     * Returns the retained group rows whose recorded scope equals bitmapAccessScope, in the order
     * of the ids given. It returns an empty list outright when that scope is no longer current.
     */
    internal fun retainedGroupAvatarModels(
        normalizedGroupIds: List<String>,
        bitmapAccessScope: SqlPresentationBitmapCacheScope,
    ): List<GroupAvatarPresentationRenderModel> {
        if (!SqlPresentationBitmapMemory.isCurrent(bitmapAccessScope)) return emptyList()
        val retained = synchronized(avatarRowRetentionLock) {
            normalizedGroupIds.mapNotNull { groupId ->
                retainedGroupAvatarRows[groupId]?.takeIf {
                    it.bitmapScope == bitmapAccessScope
                }
            }
        }
        return retained.map { item ->
            GroupAvatarPresentationRenderModel(
                row = item.row,
                avatarBitmap = SqlPresentationBitmapMemory.retained(
                    identity = item.bitmapIdentity,
                    surface = SqlPresentationBitmapSurface.Avatar,
                    expectedScope = bitmapAccessScope,
                ),
            )
        }
    }

    /**
     * Builds the map key from a stored row, so that remembering and looking up use the same
     * normalization.
     */
    private fun profileAvatarRetentionKey(row: ProfileAvatarPresentationBlobRow): String =
        profileAvatarRetentionKey(row.walletScope, row.presentationScope, row.ownerAddress)

    /**
     * Each part is trimmed and lowercased, then joined with colons. For example, (" W1", "Home",
     * "0xAB") becomes "w1:home:0xab".
     */
    private fun profileAvatarRetentionKey(
        walletScope: String,
        presentationScope: String,
        ownerAddress: String,
    ): String = listOf(walletScope, presentationScope, ownerAddress)
        .joinToString(":") { it.trim().lowercase(java.util.Locale.US) }

    /**
     * Identity precedence runs: content hash, then asset id, then revision id combined with the
     * retention key and revision counter, then a fallback from the compact bytes. With none of
     * these and no bytes, the result is null. For example, revision r7 with counter 3 under key
     * w:p:o gives "profile:w:p:o:r7:3", where r7 stands for what stableSqlBitmapIdentity returns.
     */
    internal fun profileAvatarBitmapIdentity(
        row: ProfileAvatarPresentationBlobRow,
        compactBytes: ByteArray? = null,
    ): String? {
        row.contentSha256Hex?.stableSqlBitmapIdentity()?.let { return it }
        row.assetId?.stableSqlBitmapIdentity()?.let { return it }
        row.revisionId?.stableSqlBitmapIdentity()?.let { revisionId ->
            return "profile:${profileAvatarRetentionKey(row)}:$revisionId:${row.revisionCounter}"
        }
        return compactBytes?.let { bytes ->
            SqlPresentationBitmapMemory.fallbackIdentity(
                prefix = "profile:${profileAvatarRetentionKey(row)}:${row.revisionCounter}",
                bytes = bytes,
            )
        }
    }

    /**
     * Same precedence as the profile variant, but with a "group:" prefix and the lowercased group
     * id in place of the three-part retention key.
     */
    internal fun groupAvatarBitmapIdentity(
        row: GroupAvatarPresentationBlobRow,
        compactBytes: ByteArray? = null,
    ): String? {
        row.contentSha256Hex?.stableSqlBitmapIdentity()?.let { return it }
        row.assetId?.stableSqlBitmapIdentity()?.let { return it }
        row.revisionId?.stableSqlBitmapIdentity()?.let { revisionId ->
            return "group:${
                row.groupId.trim().lowercase(java.util.Locale.US)
            }:$revisionId:${row.revisionCounter}"
        }
        return compactBytes?.let { bytes ->
            SqlPresentationBitmapMemory.fallbackIdentity(
                prefix = "group:${row.groupId.trim().lowercase(java.util.Locale.US)}:${row.revisionCounter}",
                bytes = bytes,
            )
        }
    }

    /**
     * Removes entries from the head of iteration order, which in an access-ordered map is the
     * least recently used. For example, 195 entries with a maximum of 192 lose the three oldest.
     * The hasNext check ends the loop if iteration yields nothing.
     */
    private fun <K, V> LinkedHashMap<K, V>.trimOldest(maximumSize: Int) {
        while (size > maximumSize) {
            val iterator = entries.iterator()
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
    }

    /**
     * Passes straight through to the DAO and returns its Boolean. The expected source revision is
     * forwarded untouched.
     */
    suspend fun bindCompactImage(
        sourceKind: String,
        sourceId: String,
        role: String,
        compactBytes: ByteArray,
        expectedSourceRevision: String,
    ): Boolean = database.presentationAssetDao().bindTimelineCompactImage(
        sourceKind,
        sourceId,
        role,
        compactBytes,
        expectedSourceRevision,
    )

    /**
     * Unconditional build. With a progress check that is always true, none of the inner progress
     * checks can fail, and those checks are the inner build's only null exits, so checkNotNull
     * holds.
     */
    internal suspend fun buildViewportSnapshot(
        emission: TimelineMetadataEmission,
        includeCompactBlobs: Boolean = true,
    ): TimelinePresentationSnapshot {
        return checkNotNull(
            buildViewportSnapshotOrNull(
                emission = emission,
                includeCompactBlobs = includeCompactBlobs,
                isCurrentProgress = { true },
            )
        )
    }

    /**
     * Conflated build that returns null as soon as the guard reports, at any checkpoint, that
     * finishing is no longer useful.
     */
    internal suspend fun buildViewportSnapshotIfUseful(
        emission: TimelineMetadataEmission,
        includeCompactBlobs: Boolean = true,
        guard: ConflatedSingleFlightProgressGuard<TimelineMetadataEmission>,
    ): TimelinePresentationSnapshot? = buildViewportSnapshotOrNull(
        emission = emission,
        includeCompactBlobs = includeCompactBlobs,
        isCurrentProgress = {
            guard.isUseful()
        },
    )

    /**
     * Hands back the emission's own metadata authority unchanged.
     */
    internal fun viewportBuildAuthority(
        emission: TimelineMetadataEmission,
    ): TimelinePresentationMetadataAuthority = emission.metadataAuthority

    /**
     * Staged build. Progress is rechecked after each costly step, so a superseded build returns
     * null before the next query or decode begins.
     */
    private suspend fun buildViewportSnapshotOrNull(
        emission: TimelineMetadataEmission,
        includeCompactBlobs: Boolean,
        isCurrentProgress: () -> Boolean,
    ): TimelinePresentationSnapshot? {
        // Computed first because it throws when more than 16 owners are requested, before any
        // database work starts.
        val ownerIds = timelineCompactBlobOwnerIds(
            emission = emission,
            includeCompactBlobs = includeCompactBlobs,
        )
        if (!isCurrentProgress()) return null
        // Owner ids use the "kind:id" form, for example "fast:abc", matching the ownerId keys of
        // the blob rows.
        val activeOwnerIds = emission.interest.visibleSources
            .map { source -> "${source.sourceKind}:${source.sourceId}" }
            .distinct()
        // With no blob owners, the transaction is skipped and the snapshot is built from metadata
        // alone.
        val rows = if (ownerIds.isEmpty()) {
            emptyList()
        } else {
            // Reading metadata and blobs in one transaction keeps both reads on the same database
            // state. The elvis return leaves the whole function with null when the build was
            // superseded inside.
            database.withTransaction {
                emission.timelineCompactBlobRowsInTransaction(
                    ownerIds = ownerIds,
                    activeOwnerIds = activeOwnerIds,
                    currentProgress = isCurrentProgress,
                )
            } ?: return null
        }
        if (!isCurrentProgress()) return null
        // Rows without bytes count as zero. Crossing the fence throws instead of trimming, so the
        // caller never receives a partial set.
        val admittedCompactBytes = rows.sumOf { row -> row.compactBytes?.size?.toLong() ?: 0L }
        // 24 MiB ceiling on raw compact bytes before any bitmap is materialized.
        if (admittedCompactBytes > 25_165_824L) {
            throw IllegalStateException("Timeline compact BLOB query crossed the pre-materialization byte fence.")
        }
        // Narrows the loaded rows to those matching the emission's presentations before the
        // snapshot budget is applied.
        val routeRows = filterTimelineCompactBlobRowsForEmission(
            rows = rows,
            presentations = emission.presentations,
        )
        if (!isCurrentProgress()) return null
        // Visible owners are passed as a set, so budgeting can tell on-screen owners apart from
        // the other blob owners.
        val budgeted = budgetTimelineCompactBlobSnapshot(
            rows = routeRows,
            visibleOwnerIds = activeOwnerIds.toSet(),
        )
        return buildViewportSnapshotOrNull(
            emission = emission,
            ownerIds = ownerIds,
            blobRows = budgeted,
            isCurrentProgress = isCurrentProgress,
        )
    }

    /**
     * Reads the compact blobs of [ownerIds] that belong to this emission's rows, choosing them by
     * metadata first so the byte budget is kept before any blob is loaded; null when the build was
     * superseded meanwhile.
     */
    private suspend fun TimelineMetadataEmission.timelineCompactBlobRowsInTransaction(
        ownerIds: List<String>,
        activeOwnerIds: List<String>,
        currentProgress: () -> Boolean,
    ): List<TimelineCompactAssetBlobRow>? {
        // Metadata is read and filtered first, so the selection below never has to touch blob
        // bytes.
        val dao = database.presentationAssetDao()
        val metadata = filterTimelineCompactBlobMetadataRowsForEmission(
            rows = dao.timelineCompactBlobMetadataForOwners(ownerIds),
            presentations = presentations,
            includeQuoteThumbnails = interest.includeQuoteThumbnails,
        )
        // Checked between the metadata read and the blob read, so a superseded build skips the
        // heavy BLOB query.
        if (!currentProgress()) return null
        val selected = selectTimelineCompactBlobMetadataForMaterialization(metadata, activeOwnerIds)
        // An empty selection returns an empty list rather than null, so the caller still builds a
        // snapshot, just without blobs.
        if (selected.isEmpty()) return emptyList()
        // Binding row ids are de-duplicated, so a blob shared by several selected rows is fetched
        // once.
        return dao.timelineCompactBlobsForBindingRows(selected.map { it.bindingRowId }.distinct())
    }

    private fun timelineCompactBlobOwnerIds(
        emission: TimelineMetadataEmission,
        includeCompactBlobs: Boolean,
    ): List<String> {
        // When blobs are excluded, the owner list is empty, so no transaction runs and
        // compactBlobOwnerCount becomes 0.
        val ownerIds = if (includeCompactBlobs) {
            timelineBlobInterestOwnerIds(
                presentations = emission.presentations.map { it.presentation },
                interest = emission.interest,
            )
        } else {
            emptyList()
        }
        // Throws IllegalStateException above 16 owners, a hard limit rather than a truncation.
        check(ownerIds.size <= 16) {
            "Timeline compact BLOB interest exceeded hard owner limit."
        }
        return ownerIds
    }

    /**
     * Turns the budgeted blob rows into render models with decoded bitmaps, waveform bars and
     * readiness.
     */
    private suspend fun buildViewportSnapshotOrNull(
        emission: TimelineMetadataEmission,
        ownerIds: List<String>,
        blobRows: List<TimelineCompactAssetBlobRow>,
        isCurrentProgress: () -> Boolean,
    ): TimelinePresentationSnapshot? {
        if (!isCurrentProgress()) return null
        // A scope that is no longer current yields Pending, not null, so a scope change produces a
        // neutral frame while a superseded build produces nothing.
        if (!SqlPresentationBitmapMemory.isCurrent(emission.bitmapScope)) {
            return TimelinePresentationSnapshot.Pending
        }
        // When two rows share an owner and role, associateBy keeps the last one.
        val blobsByOwnerRole = blobRows.associateBy { it.ownerId to it.role }
        val activeOwnerIds = emission.interest.visibleSources
            .map { "${it.sourceKind}:${it.sourceId}" }
            .distinct()
        val activeOwnerSet = activeOwnerIds.toSet()
        // ensureActive runs per presentation, so cancellation is noticed even partway through a
        // long list.
        val rows = emission.presentations.map { state ->
            coroutineContext.ensureActive()
            val presentation = state.presentation
            val ownerId = "${presentation.sourceKind}:${presentation.sourceId}"
            val mediaBlob = blobsByOwnerRole[ownerId to "media"]
            val quoteBlob = blobsByOwnerRole[ownerId to "quote_thumbnail"]
            // Blob fields win, and emission metadata fills in when no blob was loaded. An owner
            // outside the 16 blob owners therefore still carries its hash, MIME type and size.
            TimelinePresentationRenderRow(
                presentation = presentation,
                mediaCompactBytes = mediaBlob?.compactBytes,
                mediaCompactSha256Hex = mediaBlob?.contentSha256Hex ?: state.mediaCompactSha256Hex,
                mediaCompactMimeType = mediaBlob?.mimeType ?: state.mediaCompactMimeType,
                mediaCompactWidth = mediaBlob?.width ?: state.mediaCompactWidth,
                mediaCompactHeight = mediaBlob?.height ?: state.mediaCompactHeight,
                quoteCompactBytes = quoteBlob?.compactBytes,
                quoteCompactSha256Hex = quoteBlob?.contentSha256Hex ?: state.quoteCompactSha256Hex,
                quoteCompactMimeType = quoteBlob?.mimeType ?: state.quoteCompactMimeType,
                quoteCompactWidth = quoteBlob?.width ?: state.quoteCompactWidth,
                quoteCompactHeight = quoteBlob?.height ?: state.quoteCompactHeight,
                hasExactAttachmentRemoteReference = state.hasExactAttachmentRemoteReference,
                hasExactAttachmentRemoteCredentials = state.hasExactAttachmentRemoteCredentials,
            )
        }
        val bitmapRequests = rows.map { row ->
            val presentation = row.presentation
            val ownerId = "${presentation.sourceKind}:${presentation.sourceId}"
            // For example, owner "fast:abc" at revision 5 gives "fast:abc:5". It is used as the
            // last-resort bitmap identity.
            val revisionKey = "$ownerId:${presentation.sourceRevision}"
            // Identities fall back from the content hash to the asset id to revisionKey plus
            // ":media" or ":quote". A presentation flag is set when bytes, an identity or a size
            // exists, and the quote flag also requires includeQuoteThumbnails.
            PreparedTimelineBitmapRow(
                ownerId = ownerId,
                row = row,
                mediaIdentity = row.mediaCompactSha256Hex.stableSqlBitmapIdentity()
                    ?: presentation.mediaAssetId.stableSqlBitmapIdentity()
                    ?: "$revisionKey:media",
                quoteIdentity = row.quoteCompactSha256Hex.stableSqlBitmapIdentity()
                    ?: presentation.quotedThumbnailAssetId.stableSqlBitmapIdentity()
                    ?: "$revisionKey:quote",
                hasMediaPresentation = row.mediaCompactBytes != null ||
                    row.mediaCompactSha256Hex.stableSqlBitmapIdentity() != null ||
                    presentation.mediaAssetId.stableSqlBitmapIdentity() != null ||
                    row.mediaCompactWidth != null ||
                    row.mediaCompactHeight != null,
                hasQuotePresentation = emission.interest.includeQuoteThumbnails &&
                    (
                        row.quoteCompactBytes != null ||
                            row.quoteCompactSha256Hex.stableSqlBitmapIdentity() != null ||
                            presentation.quotedThumbnailAssetId.stableSqlBitmapIdentity() != null ||
                            row.quoteCompactWidth != null ||
                            row.quoteCompactHeight != null
                        ),
            )
        }
        if (!isCurrentProgress()) return null
        // Keyed by owner id. When several presentations share one owner, the last one is decoded.
        val preparedRows = bitmapRequests.associateBy { it.ownerId }
        // Visible owners come first, so they win the 32-owner and 32-decode caps. For example,
        // visible [a, b] and blob owners [b, c] give [a, b, c].
        val decodedOwnerIds = (activeOwnerIds + ownerIds).distinct()
        val budget = SqlPresentationDecodedSnapshotBudget()
        val admittedBitmaps = linkedMapOf<String, Pair<SqlCompactBitmap?, SqlCompactBitmap?>>()
        // Shared through the local function below, so the cap counts attempts across all owners,
        // not per owner.
        var freshDecodeAttempts = 0
        val surface = emission.interest.bitmapSurface

        // The retained-owner check sits at the top of each step, so once 32 owners are retained,
        // every remaining owner is skipped, though the iteration itself runs to the end.
        decodedOwnerIds.forEach { ownerId ->
            if (budget.retainedOwnerCount >= 32) return@forEach
            coroutineContext.ensureActive()
            // forEach is inline, so this return exits the whole build with null, not just the
            // current owner.
            if (!isCurrentProgress()) return null
            val prepared = preparedRows[ownerId] ?: return@forEach
            val visible = ownerId in activeOwnerSet
            // Fresh decodes are capped per build; past the cap, visible owners fall back to
            // retained bitmaps and the rest only peek at what is already in memory.
            fun resolveBitmap(
                identity: String,
                bytes: ByteArray?,
                requestedSurface: SqlPresentationBitmapSurface,
                presentationExists: Boolean,
            ): SqlCompactBitmap? {
                // With no presentation, the function returns null without touching bitmap memory
                // or the decode counter.
                if (!presentationExists) return null
                return when {
                    // The counter counts attempts, not successes, and each owner may use two
                    // (media and quote). So as few as 16 owners can exhaust the 32 fresh decodes.
                    bytes != null && freshDecodeAttempts < 32 -> {
                        freshDecodeAttempts++
                        SqlPresentationBitmapMemory.decode(
                            identity = identity,
                            bytes = bytes,
                            surface = requestedSurface,
                            expectedScope = emission.bitmapScope,
                        )
                    }
                    visible -> SqlPresentationBitmapMemory.retained(
                        identity = identity,
                        surface = requestedSurface,
                        expectedScope = emission.bitmapScope,
                    )
                    else -> SqlPresentationBitmapMemory.peekRetained(
                        identity = identity,
                        surface = requestedSurface,
                        expectedScope = emission.bitmapScope,
                    )
                }
            }

            val media = resolveBitmap(
                identity = prepared.mediaIdentity,
                bytes = prepared.row.mediaCompactBytes,
                requestedSurface = surface,
                presentationExists = prepared.hasMediaPresentation,
            )
            val quote = resolveBitmap(
                identity = prepared.quoteIdentity,
                bytes = prepared.row.quoteCompactBytes,
                requestedSurface = SqlPresentationBitmapSurface.QuoteThumbnail,
                presentationExists = prepared.hasQuotePresentation,
            )
            // Owners the budget rejects keep their render row but get no bitmaps in the snapshot.
            if (budget.admit(ownerId, listOf(media, quote))) {
                admittedBitmaps[ownerId] = media to quote
            }
        }

        if (!isCurrentProgress()) return null
        // Compact bytes are dropped from every render row, so the snapshot carries decoded bitmaps
        // and metadata but no raw blobs.
        val renderRows = bitmapRequests.map { prepared ->
            val bitmaps = admittedBitmaps[prepared.ownerId]
            TimelinePresentationRenderModel(
                row = prepared.row.copy(
                    mediaCompactBytes = null,
                    quoteCompactBytes = null,
                ),
                mediaBitmap = bitmaps?.first,
                quoteBitmap = bitmaps?.second,
            )
        }
        if (!isCurrentProgress()) return null
        // For visible rows only, retained is called again on each bitmap identity and its result
        // is discarded. The call is made for its effect inside SqlPresentationBitmapMemory.
        renderRows
            .asSequence()
            .filter { model ->
                val presentation = model.row.presentation
                "${presentation.sourceKind}:${presentation.sourceId}" in activeOwnerSet
            }
            .forEach { model ->
                model.mediaBitmap?.identity?.let { identity ->
                    SqlPresentationBitmapMemory.retained(
                        identity = identity,
                        surface = emission.interest.bitmapSurface,
                        expectedScope = emission.bitmapScope,
                    )
                }
                model.quoteBitmap?.identity?.let { identity ->
                    SqlPresentationBitmapMemory.retained(
                        identity = identity,
                        surface = SqlPresentationBitmapSurface.QuoteThumbnail,
                        expectedScope = emission.bitmapScope,
                    )
                }
            }
        // Return the neutral frame if the bitmap access scope changed while the bitmaps were resolved.
        if (!SqlPresentationBitmapMemory.isCurrent(emission.bitmapScope)) {
            return TimelinePresentationSnapshot.Pending
        }
        if (!isCurrentProgress()) return null
        // Samples are grouped per source key, and the linked map keeps sources in first-seen
        // order.
        val sampleBuckets = linkedMapOf<TimelinePresentationSourceKey, MutableList<TimelineWaveformSampleEntity>>()
        emission.samples.forEach { sample ->
            sampleBuckets.getOrPut(TimelinePresentationSourceKey(sample.sourceKind, sample.sourceId)) {
                mutableListOf()
            }.add(sample)
        }
        // Each source's samples are sorted by index and clamped to 0..1. For example, amplitudes
        // 1.3 and -0.2 become 1.0 and 0.0.
        val samples = sampleBuckets.mapValues { (_, rows) ->
            rows.sortedBy { sample -> sample.sampleIndex }
                .map { sample -> sample.amplitude.coerceIn(0f, 1f) }
        }
        // Readiness is Ready only when no projection source is missing. The missing list is also
        // passed on unchanged.
        return TimelinePresentationSnapshot(
            renderRows = renderRows,
            waveformBarsBySource = samples,
            readiness = if (emission.missing.isEmpty()) {
                TimelinePresentationReadiness.Ready
            } else {
                TimelinePresentationReadiness.Pending
            },
            missingProjectionSources = emission.missing,
            compactBlobOwnerCount = ownerIds.size,
            decodedBitmapBytes = budget.retainedBytes,
            decodedBitmapOwnerCount = budget.retainedOwnerCount,
            metadataAuthority = emission.metadataAuthority,
        )
            .withBoundedBitmapOverlayIndex()
    }

    /**
     * Bundles one owner's render row with the two bitmap identities and whether each surface has
     * anything to resolve.
     */
    private data class PreparedTimelineBitmapRow(
        val ownerId: String,
        val row: TimelinePresentationRenderRow,
        val mediaIdentity: String,
        val quoteIdentity: String,
        val hasMediaPresentation: Boolean,
        val hasQuotePresentation: Boolean,
    )

    /**
     * Retained profile entry. bitmapScope must equal the caller's scope for the entry to be
     * reused.
     */
    private data class RetainedProfileAvatarRow(
        val row: ProfileAvatarPresentationBlobRow,
        val bitmapIdentity: String?,
        val bitmapScope: SqlPresentationBitmapCacheScope,
    )

    /**
     * Retained group entry with the same scope rule as the profile entry.
     */
    private data class RetainedGroupAvatarRow(
        val row: GroupAvatarPresentationBlobRow,
        val bitmapIdentity: String?,
        val bitmapScope: SqlPresentationBitmapCacheScope,
    )

    /**
     * Drains missing projections in batches until a batch writes nothing, yielding between
     * batches. Returns the total number of rows written. perSourceLimit is clamped to 1..250.
     */
    suspend fun backfillMissingTimelinePresentations(perSourceLimit: Int = 100): Int {
        var total = 0
        legacyProjectionBackfillMutex.withLock {
            do {
                val dao = database.timelinePresentationDao()
                val result = dao.backfillNextBatch(
                    perSourceLimit = perSourceLimit.coerceIn(1, 250),
                )
                total += result.totalRows
                // A zero-row batch ends the drain. If rows are still missing at that point, it
                // throws instead of looping forever.
                if (result.totalRows == 0) {
                    val remaining = database.timelinePresentationDao().missingTimelineProjectionCount()
                    check(remaining == 0) {
                        "Timeline projection drain made no progress with $remaining rows still missing."
                    }
                    break
                }
                yield()
            } while (true)
        }
        return total
    }

    /**
     * Drains every missing postimage in batches of 1..250 until a query returns none. Each row
     * must end as ready or debt, and the returned counts split the processed rows between the two.
     */
    suspend fun backfillMissingFullContentPostimages(batchSize: Int = 100): TimelineFullContentPostimageBackfillReport {
        var rows = 0
        var ready = 0
        var debt = 0
        fullContentPostimageBackfillMutex.withLock {
            val safeBatchSize = batchSize.coerceIn(1, 250)
            while (true) {
                val batch = database.timelinePresentationDao().rowsMissingFullContentPostimage(safeBatchSize)
                if (batch.isEmpty()) break
                batch.forEach { presentation ->
                    when (materializeFullContentPostimage(presentation)) {
                        "ready" -> ready += 1
                        "debt" -> debt += 1
                        else -> error("Inline payload did not produce ready content or exact debt.")
                    }
                    rows += 1
                }
                yield()
            }
            // Rechecked after the loop, so a drain that leaves rows behind throws instead of
            // reporting success.
            val remaining = database.timelinePresentationDao().missingFullContentPostimageCount()
            check(remaining == 0) {
                "Inline full-content postimage drain stopped with $remaining rows pending."
            }
        }
        return TimelineFullContentPostimageBackfillReport(
            processedRows = rows,
            readyRows = ready,
            terminalDebtRows = debt,
        )
    }

    /**
     * Bounded slice: one batch of 1..16 rows with no remaining-count check, for incremental
     * progress. The when needs no else branch, because materializeFullContentPostimage only
     * returns ready or debt and throws otherwise.
     */
    suspend fun backfillMissingFullContentPostimageSlice(
        batchSize: Int = 8,
    ): TimelineFullContentPostimageBackfillReport {
        var rows = 0
        var ready = 0
        var debt = 0
        fullContentPostimageBackfillMutex.withLock {
            database.timelinePresentationDao()
                .rowsMissingFullContentPostimage(batchSize.coerceIn(1, 16))
                .forEach { presentation ->
                    when (materializeFullContentPostimage(presentation)) {
                        "ready" -> ready += 1
                        "debt" -> debt += 1
                    }
                    rows += 1
                }
        }
        return TimelineFullContentPostimageBackfillReport(
            processedRows = rows,
            readyRows = ready,
            terminalDebtRows = debt,
        )
    }

    /**
     * Rebuilds one row's projection from its source row. It requires the source revision to be
     * unchanged, writes the projection, then checks the full-content binding it expects that write
     * to have persisted. Returns "ready" or "debt".
     */
    private suspend fun materializeFullContentPostimage(
        presentation: TimelinePayloadPresentationEntity,
    ): String {
        // direct, outbox and group sources need numeric ids, while fast uses the raw id and also
        // loads its attachments. Any other kind throws.
        val current = when (presentation.sourceKind) {
            "direct" -> {
                val id = presentation.sourceId.toLongOrNull()
                    ?: error("Invalid direct presentation source id ${presentation.sourceId}.")
                val source = database.messageDao().getById(id)
                    ?: error("Missing direct source row for inline postimage $id.")
                source.toTimelineProjectionBundle(id)
            }
            "outbox" -> {
                val id = presentation.sourceId.toLongOrNull()
                    ?: error("Invalid outbox presentation source id ${presentation.sourceId}.")
                val source = database.outboxMessageDao().getById(id)
                    ?: error("Missing outbox source row for inline postimage $id.")
                source.toTimelineProjectionBundle(id)
            }
            "fast" -> {
                val source = database.fastMessageDao().getByFastMessageId(presentation.sourceId)
                    ?: error("Missing Fast source row for inline postimage ${presentation.sourceId}.")
                source.toTimelineProjectionBundle(
                    database.fastAttachmentDao().getByFastMessageId(presentation.sourceId),
                )
            }
            "group" -> {
                val id = presentation.sourceId.toLongOrNull()
                    ?: error("Invalid group presentation source id ${presentation.sourceId}.")
                val source = database.groupMessageDao().getById(id)
                    ?: error("Missing group source row for inline postimage $id.")
                source.toTimelineProjectionBundle(id)
            }
            else -> error("Unsupported timeline source ${presentation.sourceKind}.")
        }
        // Checked before writing, so a projection is never replaced by content built from a newer
        // revision.
        check(current.presentation.sourceRevision == presentation.sourceRevision) {
            "Timeline source revision changed without projection invalidation for " +
                "${presentation.sourceKind}:${presentation.sourceId}."
        }
        // Must precede the binding read below, since that read expects this write to have
        // persisted the binding.
        database.timelinePresentationDao().replaceProjection(current)

        val binding = database.timelineFullContentDao()
            .getBinding(presentation.sourceKind, presentation.sourceId)
            ?: error("Inline full-content postimage binding was not persisted.")
        check(binding.sourceRevision == current.presentation.sourceRevision) {
            "Inline full-content postimage revision mismatch."
        }
        // The verified asset itself is discarded; only a failed byte verification (null) matters,
        // and it throws.
        if (binding.state == "ready") {
            val resolved = database.timelineFullContentDao().resolvedForRevision(
                sourceKind = presentation.sourceKind,
                sourceId = presentation.sourceId,
                expectedSourceRevision = current.presentation.sourceRevision,
            ) ?: error("Ready inline full-content postimage did not resolve.")
            resolved.asVerifiedFullContentAsset()
                ?: error("Ready inline full-content postimage failed byte verification.")
        }
        check(binding.state in setOf("ready", "debt")) {
            "Inline payload did not produce ready content or exact debt."
        }
        return binding.state
    }

    /**
     * Drains avatar bindings in batches of 1..128 per kind, adding up processed, applied and
     * terminal-debt counts until a batch processes nothing.
     */
    suspend fun backfillLegacyAvatarBindings(
        perKindLimit: Int = 32,
    ): AvatarPresentationBackfillReport {
        var processed = 0
        var applied = 0
        var debt = 0
        legacyAvatarBackfillMutex.withLock {
            do {
                val result = database.presentationAssetDao().backfillAvatarBindingsBatch(
                    perKindLimit = perKindLimit.coerceIn(1, 128),
                )
                processed += result.processedRows
                applied += result.appliedRows
                debt += result.terminalDebtRows
                // On a zero batch, profile and group rows are each probed with limit 1, and the
                // drain throws if either still has a row needing a binding.
                if (result.processedRows == 0) {
                    check(
                        database.presentationAssetDao()
                            .profileAvatarRowsNeedingBinding(limit = 1)
                            .isEmpty(),
                    ) {
                        "Avatar presentation drain stopped with eligible rows pending."
                    }
                    check(
                        database.presentationAssetDao()
                            .groupAvatarRowsNeedingBinding(limit = 1)
                            .isEmpty(),
                    ) {
                        "Avatar presentation drain stopped with eligible rows pending."
                    }
                    break
                }
                yield()
            } while (true)
        }
        return AvatarPresentationBackfillReport(
            processedRows = processed,
            appliedRows = applied,
            terminalDebtRows = debt,
        )
    }
}
