/*
 * Stores verified presentation assets and their owner bindings in Room, and reads them back.
 * Writes enter through applyVerifiedMutation or the stricter group-avatar variant. Each write
 * inserts the asset only if its key is new, reads it back to confirm the stored content, and then
 * replaces the binding keyed by owner kind, owner id and role. Every read joins a binding to its
 * asset and keeps only Visible assets, so a binding whose asset is missing or not Visible stays
 * invisible to callers. The backfill and timeline-image entry points build mutations and send them
 * through these two appliers inside one transaction.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface PresentationAssetDao {

    /**
     * Applies the mutation only if it is verified-ready or a tombstone, is newer than the current
     * binding, and any carried asset survives the readback check. It returns true only after the
     * binding row is written. On a false return it keeps whatever earlier steps already wrote,
     * because it returns normally and the transaction commits.
     */
    @Transaction
    suspend fun applyVerifiedMutation(
        mutation: PresentationAssetMutation
    ): Boolean {
        if (!mutation.isVerifiedReadyOrTombstone) {
            return false
        }
        // getBinding only sees bindings whose asset is Visible. So if a binding row exists but its
        // asset is not Visible, existing is null here, and the newness test runs against null.
        val existing = getBinding(
            ownerKind = mutation.binding.ownerKind,
            ownerId = mutation.binding.ownerId,
            role = mutation.binding.role,
        )
        if (!isNewerThan(mutation.binding, existing)) {
            return false
        }

        val asset = mutation.asset
        if (asset != null) {
            // The insert ignores a key that already exists, so an existing asset row with this
            // assetId is kept as it is. The next readback is what detects that the stored row
            // differs from the incoming one.
            upsertAssetRaw(asset)
            // getAsset returns null both for a missing row and for a row that is not Visible.
            // Either case reaches the comparison as null.
            val storedAsset = getAsset(asset.assetId)
            if (!hasSameStoredContentAs(storedAsset, asset)) {
                return false
            }
        }

        // This line runs both when the mutation carried an asset and when asset was null. In the
        // null case only the binding is written, with no asset insert or readback.
        upsertBindingRaw(mutation.binding)
        return true
    }

    /**
     * Works like applyVerifiedMutation for group avatars only, using its own newness rule. After
     * the write it also reads the binding back.
     */
    @Transaction
    suspend fun applyVerifiedGroupAvatarMutation(
        mutation: PresentationAssetMutation
    ): Boolean {
        // Any ownerKind other than "group" or any role other than "avatar" is rejected before
        // anything is read or written.
        if (
            mutation.binding.ownerKind != "group" ||
            mutation.binding.role != "avatar" ||
            !mutation.isVerifiedReadyOrTombstone
        ) {
            return false
        }
        val existing = getBinding(
            ownerKind = mutation.binding.ownerKind,
            ownerId = mutation.binding.ownerId,
            role = mutation.binding.role
        )
        if (!isNewerGroupAvatarThan(mutation.binding, existing)) {
            return false
        }
        val asset = mutation.asset
        if (asset != null) {
            upsertAssetRaw(asset)
            val storedAsset = getAsset(asset.assetId)
            // As in applyVerifiedMutation, a readback mismatch here returns false. The ignored
            // insert left the existing row as it was, and rows applied earlier in a
            // backfillAvatarBindingsBatch call are kept.
            if (!hasSameStoredContentAs(storedAsset, asset)) {
                return false
            }
        }
        upsertBindingRaw(mutation.binding)
        // The readback goes through getBinding, which needs the bound asset to be Visible. A
        // binding that points at a non-Visible asset therefore reads back as null.
        val storedBinding = getBinding(
            ownerKind = mutation.binding.ownerKind,
            ownerId = mutation.binding.ownerId,
            role = mutation.binding.role
        )
        // check throws IllegalStateException instead of returning false. The exception leaves the
        // transaction, so everything written in it is rolled back. That includes bindings already
        // applied earlier in an enclosing backfillAvatarBindingsBatch, because nothing there
        // catches it.
        check(storedBinding == mutation.binding) {
            "Verified group-avatar binding readback failed."
        }
        return true
    }

    @Transaction
    @Query(
        """
        SELECT binding.*, asset.compactBlob,
               asset.contentSha256Hex AS timelineMediaContentSha256Hex,
               asset.revisionId AS timelineMediaPayloadSha256Hex,
               asset.mimeType AS timelineMediaMimeType,
               asset.sourceId AS timelineMediaSourceId
        FROM presentation_asset_bindings AS binding
        INNER JOIN presentation_assets AS asset
            ON asset.assetId = binding.assetId
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        WHERE binding.rowid = :bindingRowId
            AND binding.ownerId = :ownerId
            AND binding.ownerKind = 'timeline'
            AND binding.role = '${AvatarPresentationRoles.TimelineMediaCompact}'
            AND binding.sourceRevision = :expectedRevisionId
            AND asset.sourceId = :expectedAssetId
            AND asset.contentSha256Hex = :expectedContentSha256Hex COLLATE NOCASE
        LIMIT 1
        """
    )
    /**
     * Returns a compact blob only when every identity check matches: the binding rowid, the owner,
     * the source revision, the asset sourceId and the content hash. The hash is compared
     * case-insensitively through COLLATE NOCASE. A null expectedAssetId or
     * expectedContentSha256Hex never matches, because an SQL = comparison with NULL is never true,
     * so the result is null.
     */
    suspend fun timelineMediaCompactBlobForBinding(
        bindingRowId: Long,
        ownerId: String,
        expectedRevisionId: String,
        expectedAssetId: String?,
        expectedContentSha256Hex: String?,
    ): TimelineCompactAssetBlobRow?

    @Query(
        """
        SELECT binding.ownerId,
               binding.assetId,
               binding.sourceRevision,
               binding.semanticWidth,
               binding.semanticHeight,
               asset.mimeType,
               asset.compactByteCount,
               asset.compactSha256Hex
        FROM presentation_asset_bindings AS binding
        INNER JOIN presentation_assets AS asset
            ON asset.assetId = binding.assetId
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        WHERE binding.ownerKind = 'timeline'
            AND binding.role = '${AvatarPresentationRoles.TimelineMediaCompact}'
            AND binding.ownerId = :ownerId
            AND binding.sourceRevision = :expectedRevisionId
        LIMIT 1
        """
    )
    /**
     * Returns metadata without the blob for a TimelineMediaCompact binding at the expected
     * revision. LIMIT 1 has no ORDER BY, so if several rows matched, the query does not decide
     * which one comes back.
     */
    suspend fun timelineMediaCompactBlobMetadataForOwner(
        ownerId: String,
        expectedRevisionId: String,
    ): TimelineCompactAssetMetadataRow?

    @Transaction
    suspend fun backfillAvatarBindingsBatch(
        perKindLimit: Int = 32,
        nowMillis: Long = System.currentTimeMillis(),
    ): AvatarBindingBackfillBatchResult {
        // Clamps the limit to the range 1 to 128 for each owner kind. For example, 0 becomes 1,
        // 500 becomes 128, and the default 32 is unchanged. A batch therefore handles at most 256
        // rows.
        val normalizedLimit = perKindLimit.coerceIn(1, 128)
        var applied = 0
        var debted = 0
        val profileRows = profileAvatarRowsNeedingBinding(normalizedLimit)
        // A null mutation and a rejected mutation are treated alike. Both count as debt, so each
        // selected row lands in exactly one of applied or debted.
        profileRows.forEach { row ->
            val applied0 = avatarTombstoneMutation(row, nowMillis)?.let { mutation ->
                applyVerifiedMutation(mutation)
            } ?: false
            if (applied0) {
                applied += 1
            } else {
                debted += 1
                // The insert ignores an existing key, so a marker that is already stored keeps its
                // cursor and timestamp. coerceAtLeast(1L) turns a zero or negative clock into 1.
                upsertPresentationUpgradeDebt(
                    marker = SyncMarkerEntity(
                        source = profileAvatarUpgradeDebtSource(row),
                        cursor = profileAvatarUpgradeRevisionToken(row),
                        updatedAtMillis = nowMillis.coerceAtLeast(1L),
                    ),
                )
            }
        }

        // Group rows go through the group-avatar applier. If its readback check throws, the whole
        // batch is rolled back, profile rows included.
        val groupRows = groupAvatarRowsNeedingBinding(normalizedLimit)
        groupRows.forEach { row ->
            val applied0 = avatarAssetMutation(row, nowMillis)?.let { mutation ->
                applyVerifiedGroupAvatarMutation(mutation)
            } ?: false
            if (applied0) {
                applied += 1
            } else {
                debted += 1
                upsertPresentationUpgradeDebt(
                    marker = SyncMarkerEntity(
                        source = groupAvatarPresentationUpgradeDebtSource(row.groupId),
                        cursor = groupAvatarUpgradeRevisionToken(row),
                        updatedAtMillis = nowMillis.coerceAtLeast(1L),
                    ),
                )
            }
        }
        // processedRows always equals appliedRows plus terminalDebtRows. Rows counted as debt
        // still have no binding, so the selectors below return them again on the next call.
        return AvatarBindingBackfillBatchResult(
            processedRows = profileRows.size + groupRows.size,
            appliedRows = applied,
            terminalDebtRows = debted,
        )
    }

    @Query(
        """
        SELECT profile.*
        FROM profile_presentation AS profile
        WHERE NOT EXISTS (
            SELECT 1 FROM presentation_asset_bindings AS binding
            WHERE binding.ownerKind = '${ProfilePresentationOwnerKind}'
                AND binding.ownerId = profile.address
                AND binding.role = 'avatar'
        )
        LIMIT :limit
        """
    )
    /**
     * The NOT EXISTS looks at binding rows directly, with no join to assets. A profile whose
     * binding points at a non-Visible asset is therefore not selected again, even though
     * getBinding reports no binding for it.
     */
    suspend fun profileAvatarRowsNeedingBinding(limit: Int): List<ProfilePresentationEntity>

    @Query(
        """
        SELECT group_conversations.*
        FROM group_conversations
        WHERE NOT EXISTS (
            SELECT 1 FROM presentation_asset_bindings AS binding
            WHERE binding.ownerKind = 'group'
                AND binding.ownerId = group_conversations.groupId
                AND binding.role = 'avatar'
        )
        LIMIT :limit
        """
    )
    /**
     * Same selection rule as for profiles, applied to group_conversations under the "group" owner
     * kind.
     */
    suspend fun groupAvatarRowsNeedingBinding(limit: Int): List<GroupConversationEntity>

    @Transaction
    suspend fun bindTimelineCompactImage(
        sourceKind: String,
        sourceId: String,
        role: String,
        compactBytes: ByteArray,
        expectedSourceRevision: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        // The lookup uses sourceKind and sourceId untrimmed, while ownerId below uses trimmed
        // values. Surrounding whitespace can therefore make this return null and the method return
        // false.
        val presentation = timelinePresentationForAssetWrite(
            sourceKind = sourceKind,
            sourceId = sourceId
        ) ?: return false
        // This guard stops a compact image made for an older or newer payload revision from being
        // bound.
        if (presentation.sourceRevision != expectedSourceRevision) {
            return false
        }
        // For example, sourceKind " chat" and sourceId "42 " give ownerId "chat:42".
        val ownerId = "${sourceKind.trim()}:${sourceId.trim()}"
        // The existing binding is read before the candidate is built.
        // withMonotonicTimelineCounterAfter then compares the candidate against it inside the same
        // transaction.
        val existingBinding = getBinding(
            ownerKind = "timeline",
            ownerId = ownerId,
            role = role
        )
        val candidate = timelineCompactImageMutation(
            sourceKind = sourceKind,
            sourceId = sourceId,
            role = role,
            compactBytes = compactBytes,
            expectedSourceRevision = expectedSourceRevision,
            expectedSourceProjectedAtMillis = presentation.projectedAtMillis,
            expectedSourceCreatedAtMillis = presentation.createdAtMillis,
            nowMillis = nowMillis
        ) ?: return false
        val verified = withMonotonicTimelineCounterAfter(
            candidate = candidate,
            existingBinding = existingBinding
        ) ?: return false
        // applyVerifiedMutation repeats the readiness and newness checks, so passing the steps
        // above does not guarantee a true result.
        return applyVerifiedMutation(verified)
    }

    @Query(
        """
        SELECT sourcePayloadRevision AS sourceRevision,
            sourceRevisionProjectedAtMillis AS projectedAtMillis,
            sourceRevisionCreatedAtMillis AS createdAtMillis,
            sourcePayloadCodecRevision AS codecRevision
        FROM timeline_payload_presentation
        WHERE sourceKind = :sourceKind AND sourceId = :sourceId
        LIMIT 1
        """
    )
    /**
     * Only four columns are selected, each aliased to the entity's field names. Callers should
     * read just those four fields from the returned entity.
     */
    suspend fun timelinePresentationForAssetWrite(
        sourceKind: String,
        sourceId: String,
    ): TimelinePayloadPresentationEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertPresentationUpgradeDebt(marker: SyncMarkerEntity)

    /**
     * This "upsert" never overwrites an existing row. Because of that, the appliers have to read
     * the asset back after inserting it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertAssetRaw(asset: PresentationAssetEntity)

    /**
     * REPLACE deletes any row that conflicts on a unique key and then inserts this one. A binding
     * for the same owner and role is superseded instead of duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBindingRaw(binding: PresentationAssetBindingEntity)

    /**
     * Returns the number of rows deleted. Bindings are left in place, and because every read
     * inner-joins assets, those bindings then read as absent.
     */
    @Query("DELETE FROM presentation_assets")
    suspend fun clearAssets(): Int

    /**
     * Returns the number of rows deleted. Assets are kept until pruneUnboundAssets removes them.
     */
    @Query("DELETE FROM presentation_asset_bindings")
    suspend fun clearBindings(): Int

    /**
     * An asset survives only if some binding points to it and it is itself Visible. For example, a
     * bound Visible asset is kept, an unbound Visible asset is deleted, and a bound non-Visible
     * asset is deleted. The inner join never yields NULL assetIds, so the NOT IN does not turn
     * into a no-op.
     */
    @Query(
        """
        DELETE FROM presentation_assets
        WHERE assetId NOT IN (
            -- 仍被可见资产的绑定引用时不回收。
            SELECT binding.assetId
            FROM presentation_asset_bindings AS binding
            INNER JOIN presentation_assets AS asset
                ON asset.assetId = binding.assetId
                AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        )
        """
    )
    suspend fun pruneUnboundAssets(): Int

    @Transaction
    @Query(
        """
        SELECT DISTINCT timelineBinding.*, asset.compactBlob,
               asset.contentSha256Hex AS timelineMediaContentSha256Hex,
               asset.revisionId AS timelineMediaPayloadSha256Hex,
               asset.mimeType AS timelineMediaMimeType,
               asset.sourceId AS timelineMediaSourceId
        FROM presentation_asset_bindings AS timelineBinding
        INNER JOIN presentation_assets AS asset
            ON asset.assetId = timelineBinding.assetId
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        WHERE timelineBinding.ownerKind = 'timeline'
            AND timelineBinding.role = '${AvatarPresentationRoles.TimelineCompact}'
            AND timelineBinding.ownerId IN (:ownerIds)
        """
    )
    /**
     * Reads TimelineCompact bindings, not TimelineMediaCompact ones. DISTINCT collapses rows that
     * are exactly identical. Each owner id in the list becomes its own bind variable.
     */
    suspend fun timelineCompactBlobsForOwners(
        ownerIds: List<String>,
    ): List<TimelineCompactAssetBlobRow>

    @Transaction
    @Query(
        """
        SELECT DISTINCT timelineBinding.*, asset.compactBlob,
               asset.contentSha256Hex AS timelineMediaContentSha256Hex,
               asset.revisionId AS timelineMediaPayloadSha256Hex,
               asset.mimeType AS timelineMediaMimeType,
               asset.sourceId AS timelineMediaSourceId
        FROM presentation_asset_bindings AS timelineBinding
        INNER JOIN presentation_assets AS asset
            ON asset.assetId = timelineBinding.assetId
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        WHERE timelineBinding.ownerKind = 'timeline'
            AND timelineBinding.role = '${AvatarPresentationRoles.TimelineCompact}'
            AND timelineBinding.ownerId IN (:ownerIds)
        """
    )
    /**
     * Runs the same query as timelineCompactBlobsForOwners as a Flow. Room emits it again whenever
     * the bindings or assets table changes.
     */
    fun observeTimelineCompactBlobsForOwners(
        ownerIds: List<String>,
    ): Flow<List<TimelineCompactAssetBlobRow>>

    @Transaction
    @Query(
        """
        SELECT binding.*,
               asset.contentSha256Hex AS timelineMediaContentSha256Hex,
               asset.revisionId AS timelineMediaPayloadSha256Hex,
               asset.mimeType AS timelineMediaMimeType,
               asset.sourceId AS timelineMediaSourceId
        FROM presentation_asset_bindings AS binding
        INNER JOIN presentation_assets AS asset
            ON asset.assetId = binding.assetId
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        WHERE binding.rowid IN (:bindingRowIds)
            AND binding.ownerKind = 'timeline'
            AND binding.role = '${AvatarPresentationRoles.TimelineCompact}'
        """
    )
    /**
     * Selects by binding rowid and leaves out asset.compactBlob, unlike the owner-based timeline
     * queries.
     */
    suspend fun timelineCompactBlobsForBindingRows(
        bindingRowIds: List<Long>,
    ): List<TimelineCompactAssetBlobRow>

    @Query(
        """
        SELECT DISTINCT binding.ownerId,
                        binding.assetId,
                        binding.sourceRevision,
                        binding.semanticWidth,
                        binding.semanticHeight,
                        asset.mimeType,
                        asset.compactByteCount,
                        asset.compactSha256Hex
        FROM presentation_asset_bindings AS binding
        INNER JOIN presentation_assets AS asset
            ON asset.assetId = binding.assetId
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        WHERE binding.ownerKind = 'timeline'
            AND binding.role = '${AvatarPresentationRoles.TimelineCompact}'
            AND binding.ownerId IN (:ownerIds)
        """
    )
    /**
     * Returns metadata only, with no blob, for the TimelineCompact bindings of the listed owners.
     * DISTINCT removes identical rows.
     */
    suspend fun timelineCompactBlobMetadataForOwners(
        ownerIds: List<String>,
    ): List<TimelineCompactAssetMetadataRow>

    @Transaction
    @Query(
        """
        SELECT binding.*, asset.compactBlob,
               asset.contentSha256Hex AS timelineMediaContentSha256Hex,
               asset.revisionId AS timelineMediaPayloadSha256Hex,
               asset.mimeType AS timelineMediaMimeType,
               asset.sourceId AS timelineMediaSourceId
        FROM presentation_asset_bindings AS binding
        INNER JOIN presentation_assets AS asset
            ON asset.assetId = binding.assetId
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        WHERE binding.ownerKind = :ownerKind
            AND binding.ownerId IN (:ownerIds)
        """
    )
    /**
     * Returns bindings of every role for the listed owners of one kind, keeping only those whose
     * asset is Visible.
     */
    suspend fun bindingsForOwners(
        ownerKind: String,
        ownerIds: List<String>,
    ): List<PresentationAssetBindingEntity>

    @Transaction
    @Query(
        """
        SELECT asset.*
        FROM presentation_assets AS asset
        WHERE asset.assetId IN (:assetIds)
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        """
    )
    /**
     * Ids that are missing or not Visible are simply absent from the result, so callers cannot
     * assume one result per requested id.
     */
    suspend fun assetsByIds(
        assetIds: List<String>,
    ): List<PresentationAssetEntity>

    @Transaction
    @Query(
        """
        SELECT binding.*, asset.compactBlob
        FROM presentation_asset_bindings AS binding
        INNER JOIN presentation_assets AS asset
            ON asset.assetId = binding.assetId
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        WHERE binding.ownerKind = :ownerKind
            AND binding.ownerId IN (:ownerIds)
            AND binding.role = 'avatar'
        """
    )
    /**
     * Returns avatar-role bindings for one owner kind, together with the blob of each Visible
     * asset.
     */
    suspend fun avatarBlobsForOwners(
        ownerKind: String,
        ownerIds: List<String>,
    ): List<AvatarPresentationBlobRow>

    @Transaction
    @Query(
        """
        SELECT sourceId, ownerKind, assetId, sourceRevision, blurHashCodecVersion,
               semanticWidth, semanticHeight, mimeType, compactByteCount,
               compactSha256Hex, sha256Hex, compactBlob, blurHashBlob, size
        FROM (
            SELECT DISTINCT ownerKind, ownerId AS sourceId, assetId, sourceRevision,
                   blurHashCodecVersion, semanticWidth, semanticHeight, mimeType,
                   compactByteCount, compactSha256Hex, sha256Hex, compactBlob,
                   blurHashBlob, size,
                   CASE WHEN ownerKind = 'group' THEN 1 ELSE 0 END AS priority
            FROM presentation_asset_bindings
            INNER JOIN presentation_assets ON presentation_assets.assetId = presentation_asset_bindings.assetId
                AND presentation_assets.retentionState = '${AvatarPresentationRetentionState.Visible}'
            WHERE ownerKind IN ('${ProfilePresentationOwnerKind}', 'group')
                AND ownerId IN (:normalizedOwnerAddresses)
                AND revision = :presentationScope
                AND role = 'avatar'
                AND EXISTS (
                    SELECT 1 FROM profiles
                    WHERE ${ProfileIdentityPredicate}
                        AND profiles.revision = :presentationScope
                )
                AND (
                    ownerKind != 'group'
                    OR EXISTS (
                        SELECT 1 FROM group_conversations
                        INNER JOIN accounts ON accounts.isActive = 1
                        WHERE ${GroupIdentityPredicate}
                            AND group_conversations.revision = :presentationScope
                            AND group_conversations.${GroupVisibilityPredicate} = 1
                    )
                    OR EXISTS (
                        SELECT 1 FROM group_blocklist_items
                        INNER JOIN accounts ON accounts.isActive = 1
                        WHERE group_blocklist_items.groupId = presentation_asset_bindings.ownerId
                            AND accounts.address_revision = :presentationScope
                    )
                    OR EXISTS (
                        SELECT 1 FROM group_message_cache_purges
                        INNER JOIN accounts ON accounts.isActive = 1
                        WHERE ${GroupPurgeIdentityPredicate}
                            AND group_message_cache_purges.groupId = presentation_asset_bindings.ownerId
                            AND accounts.address_revision = :presentationScope
                    )
                    OR EXISTS (
                        SELECT 1 FROM group_conversations_inactive_revisions
                        INNER JOIN accounts ON accounts.isActive = 1
                        WHERE ${GroupInactiveIdentityPredicate}
                            AND group_conversations_inactive_revisions.groupId = presentation_asset_bindings.ownerId
                            AND accounts.address_revision = :presentationScope
                            AND group_conversations_inactive_revisions.retired = 0
                    )
                )
        ) ORDER BY priority DESC, ownerKind DESC
        """
    )
    /**
     * Each profile-kind row needs only the scope match and a matching profiles row. A group-kind
     * row must also pass one of four EXISTS checks, one of which is a visible conversation. Group
     * rows get priority 1, so they sort ahead of profile rows. ownerId is returned under the name
     * sourceId.
     */
    fun observeProfileAvatarBlobs(
        walletScope: String,
        presentationScope: String,
        normalizedOwnerAddresses: List<String>,
    ): Flow<List<ProfileAvatarPresentationBlobRow>>

    @Transaction
    @Query(
        """
        SELECT binding.*, asset.compactBlob
        FROM presentation_asset_bindings AS binding
        INNER JOIN presentation_assets AS asset
            ON asset.assetId = binding.assetId
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        WHERE binding.ownerKind = 'group'
            AND binding.ownerId IN (:normalizedGroupIds)
            AND binding.role = 'avatar'
        """
    )
    /**
     * Emits group avatar bindings with their blobs and emits again whenever either table changes.
     */
    fun observeGroupAvatarBlobs(
        normalizedGroupIds: List<String>,
    ): Flow<List<GroupAvatarPresentationBlobRow>>

    @Transaction
    @Query(
        """
        SELECT binding.*, asset.compactBlob
        FROM presentation_asset_bindings AS binding
        INNER JOIN presentation_assets AS asset
            ON asset.assetId = binding.assetId
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        WHERE binding.ownerKind = :ownerKind
            AND binding.ownerId = :ownerId
            AND binding.role = :role
        """
    )
    /**
     * Returns null when no binding exists and also when the bound asset is not Visible. The
     * appliers rely on this both for their newness checks and for the group readback.
     */
    suspend fun getBinding(
        ownerKind: String,
        ownerId: String,
        role: String,
    ): PresentationAssetBindingEntity?

    @Query(
        """
        SELECT asset.*
        FROM presentation_assets AS asset
        WHERE asset.assetId = :assetId
            AND asset.retentionState = '${AvatarPresentationRetentionState.Visible}'
        """
    )
    /**
     * Returns null for a missing id and also for an asset that is not Visible.
     */
    suspend fun getAsset(
        assetId: String,
    ): PresentationAssetEntity?

}
