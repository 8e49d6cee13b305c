/*
 * Stores and queries group conversations, and keeps each group's avatar in step with the shared
 * presentation-asset tables. `upsert` reads the existing row and keeps the stored avatar fields
 * unless the incoming avatar revision is newer. It then inserts or updates the row and reads it
 * back to confirm the write. For positive revisions, it writes the avatar asset and its binding,
 * but only when the mutation is verified and newer than the current binding. Each write is checked
 * by a readback that throws on mismatch.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupConversationDao {
    /**
     * Unarchived groups (0) sort before archived ones. Within each, the most recently updated come
     * first, with ties broken by case-insensitive name.
     */
    @Query("SELECT * FROM group_conversations ORDER BY isArchived ASC, updatedAtMillis DESC, name COLLATE NOCASE ASC")
    fun observeGroups(): Flow<List<GroupConversationEntity>>

    @Query("SELECT * FROM group_conversations WHERE groupId = :groupId LIMIT 1")
    suspend fun get(groupId: String): GroupConversationEntity?

    @Query("SELECT * FROM group_conversations WHERE isArchived = 0 ORDER BY updatedAtMillis DESC, name COLLATE NOCASE ASC")
    suspend fun listActiveGroups(): List<GroupConversationEntity>

    /**
     * Lists groups that are unarchived, have no pending invite, and where the address is a
     * participant in the `joined` state. The address is compared case-insensitively on both sides.
     */
    @Query("SELECT groupId FROM group_conversations WHERE isArchived = 0 AND pendingInvite = 0 AND EXISTS (SELECT 1 FROM group_participants WHERE group_participants.groupId = group_conversations.groupId AND lower(group_participants.address) = lower(:address) AND group_participants.state = 'joined') ORDER BY updatedAtMillis DESC")
    suspend fun listPushRegistrationEligibleGroupIds(address: String): List<String>

    /**
     * Insert-or-update that protects a newer stored avatar. Non-avatar fields always come from the
     * incoming group.
     */
    suspend fun upsert(group: GroupConversationEntity) {
        val existing = get(group.groupId)
        // A missing timestamp becomes `Long.MIN_VALUE`, so any stamped revision outranks an
        // unstamped one.
        val incomingAvatarRevision = group.avatarUpdatedAtMillis ?: Long.MIN_VALUE
        val existingAvatarRevision = existing?.avatarUpdatedAtMillis ?: Long.MIN_VALUE
        // The revision key is (timestamp, trimmed lowercased event id). Equal timestamps are
        // ordered by comparing ids as strings: incoming (1000, "b") against stored (1000, "c")
        // counts as older, so the stored avatar is kept.
        val incomingRevisionKey = incomingAvatarRevision to group.avatarEventId.orEmpty().trim().lowercase(java.util.Locale.US)
        val existingRevisionKey = existingAvatarRevision to existing?.avatarEventId.orEmpty().trim().lowercase(java.util.Locale.US)
        val incomingRevisionIsOlder =
            incomingRevisionKey.first < existingRevisionKey.first || (incomingRevisionKey.first == existingRevisionKey.first && incomingRevisionKey.second < existingRevisionKey.second)
        val candidate =
            if (existing != null && incomingRevisionIsOlder && incomingRevisionKey != existingRevisionKey) {
                group.copy(
                    avatarEmoji = existing.avatarEmoji,
                    avatarImageBase64 = existing.avatarImageBase64,
                    avatarUpdatedAtMillis = existing.avatarUpdatedAtMillis,
                    avatarEventId = existing.avatarEventId,
                )
            } else if (existing != null && incomingRevisionKey == existingRevisionKey &&
                (group.avatarEmoji != existing.avatarEmoji || group.avatarImageBase64 != existing.avatarImageBase64)
            ) {
                // Same revision key: the stored avatar content is kept.
                group.copy(
                    avatarEmoji = existing.avatarEmoji,
                    avatarImageBase64 = existing.avatarImageBase64,
                    avatarUpdatedAtMillis = existing.avatarUpdatedAtMillis,
                    avatarEventId = existing.avatarEventId,
                )
            } else {
                // A newer revision key, or an equal key with identical avatar content, is written
                // exactly as given.
                group
            }
        // An existing row is updated in place: REPLACE would delete it first, and the foreign keys
        // would cascade that delete to its messages and participants.
        if (existing == null) upsertRaw(candidate) else updateRaw(candidate)
        // Equality with the written candidate confirms that the stored row matches field by field.
        // On mismatch, `check` throws `IllegalStateException`.
        val stored = get(candidate.groupId)
        check(stored == candidate) { "Group conversation readback failed." }
        // Unstamped or non-positive revisions stop here, so no asset or binding is written for
        // them.
        val avatarRevision = candidate.avatarUpdatedAtMillis ?: return
        if (avatarRevision <= 0L) return
        // Binding rows are looked up under the trimmed, lowercased group id.
        val groupId = group.groupId.trim().lowercase(java.util.Locale.US)
        val currentBinding = groupAssetBindingForWrite("group", groupId, "avatar")
        // Only a `ready` binding's asset id is checked for a verified blob. A `tombstone` binding
        // counts only when it has no asset id.
        val currentBindingIsAsset = currentBinding?.state == "ready"
        val currentAssetId = currentBinding?.assetId?.takeIf { currentBindingIsAsset }
        val hasVerifiedCurrentAsset = currentAssetId != null &&
            groupPresentationAssetForReadback(currentAssetId)?.isVerifiedCompactBlob() == true
        val currentBindingTombstoned = currentBinding?.state == "tombstone" && currentBinding.assetId == null
        // Nothing further is written unless the candidate yields a mutation that is verified ready
        // or a tombstone.
        val mutation = candidate.avatarAssetMutation() ?: return
        if (!mutation.isVerifiedReadyOrTombstone()) return
        // An already-verified binding for this exact revision is left untouched.
        if ((hasVerifiedCurrentAsset || currentBindingTombstoned) && currentBinding?.revisionCounter == avatarRevision &&
            currentBinding.revisionId == mutation.binding.revisionId
        ) return
        // Skips the write unless the mutation's binding is newer than the current one, which may
        // be null.
        if (!isNewerGroupAvatarThan(mutation.binding, currentBinding)) return
        // The asset is stored and checked before the binding, so a failed asset readback throws
        // before the binding is replaced.
        mutation.asset?.let { asset ->
            upsertGroupPresentationAssetRaw(asset)
            check(hasSameStoredContentAs(groupPresentationAssetForReadback(asset.assetId), asset)) {
                "Group-avatar asset readback failed."
            }
        }
        upsertGroupPresentationAssetBindingRaw(mutation.binding)
        // The binding is reread from the database and must equal the one written.
        val persisted = groupAssetBindingForWrite("group", groupId, "avatar")
        check(persisted == mutation.binding) { "Group-avatar binding readback failed." }
    }

    /**
     * Returns the number of rows deleted: 0 when the id is unknown.
     */
    @Query("DELETE FROM group_conversations WHERE groupId = :groupId")
    suspend fun delete(groupId: String): Int

    @Query("DELETE FROM group_conversations")
    suspend fun clearAll(): Int

    /**
     * `upsert` calls this only when no row exists, so `REPLACE` never removes an existing group
     * here.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRaw(group: GroupConversationEntity)

    @Update
    suspend fun updateRaw(group: GroupConversationEntity)

    /**
     * Returns at most one binding per owner kind, owner id and role.
     */
    @Query("SELECT * FROM presentation_asset_bindings WHERE ownerKind = :ownerKind AND ownerId = :ownerId AND role = :role LIMIT 1")
    suspend fun groupAssetBindingForWrite(ownerKind: String, ownerId: String, role: String): PresentationAssetBindingEntity?

    @Query("SELECT * FROM presentation_assets WHERE assetId = :assetId LIMIT 1")
    suspend fun groupPresentationAssetForReadback(assetId: String): PresentationAssetEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGroupPresentationAssetRaw(asset: PresentationAssetEntity)

    /**
     * `REPLACE` overwrites any binding row that conflicts on its key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGroupPresentationAssetBindingRaw(binding: PresentationAssetBindingEntity)
}
