/*
 * A Room DAO that stores profile presentation rows and writes avatar asset bindings. Writes go
 * through upsert or applyVerifiedAvatarMutation. upsert stores the profile and then applies any
 * avatar tombstone derived from it. The mutation path checks that the mutation is verified, checks
 * its ordering against the stored binding, and reads back the stored asset before it writes the
 * binding. The read side offers point lookups, newest-first listing per scope and keyset-paged
 * batches over the composite profile key. Deletes return affected row counts.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ProfilePresentationDao {
    /**
     * Runs as one transaction, so the profile row and any tombstone binding derived from it commit
     * together. The mutation's Boolean result is ignored, so a rejected tombstone still leaves the
     * profile written.
     */
    @Transaction
    fun upsert(profile: ProfilePresentationEntity) {
        upsertRaw(profile)
        avatarTombstoneMutation(profile)?.let { applyVerifiedAvatarMutation(it, false) }
    }

    @Transaction
    fun applyVerifiedAvatarMutation(
        mutation: PresentationAssetMutation,
        allowSyntheticLegacyMetadataRepair: Boolean,
    ): Boolean {
        // Nothing is written unless isVerifiedReadyOrTombstone holds.
        if (!mutation.isVerifiedReadyOrTombstone()) return false
        val existingBinding = profileAssetBindingForWrite(
            mutation.binding.ownerKind,
            mutation.binding.ownerId,
            mutation.binding.role,
        )
        // The stored binding for the same owner kind, owner id and role may be null. If
        // isNewerProfileAvatarThan rejects the mutation against it, both tables stay unchanged and
        // the call returns false.
        if (!isNewerProfileAvatarThan(mutation.binding, existingBinding, allowSyntheticLegacyMetadataRepair)) return false
        // The binding is only written once the stored asset reads back with the same content.
        mutation.asset?.let { asset ->
            upsertProfilePresentationAssetRaw(asset)
            val readback = profilePresentationAssetForReadback(asset.assetId)
            // On a mismatch the asset row stays written but no binding is written, and the call
            // returns false.
            if (!hasSameStoredContentAs(readback, asset)) return false
        }
        // A mutation with no asset skips the asset steps and only replaces the binding.
        upsertProfilePresentationAssetBindingRaw(mutation.binding)
        return true
    }

    /**
     * On a key conflict, REPLACE overwrites the whole row, so every column comes from the passed
     * entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE, entity = ProfilePresentationEntity::class)
    fun upsertRaw(profile: ProfilePresentationEntity)

    @Query("SELECT * FROM presentation_assets WHERE assetId = :assetId")
    fun profilePresentationAssetForReadback(assetId: String): PresentationAssetEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE, entity = PresentationAssetEntity::class)
    fun upsertProfilePresentationAssetRaw(asset: PresentationAssetEntity)

    @Query(
        """
        SELECT * FROM presentation_asset_bindings
        WHERE owner_kind = :ownerKind AND owner_id = :ownerId AND role = :role
        """,
    )
    fun profileAssetBindingForWrite(
        ownerKind: String,
        ownerId: String,
        role: String,
    ): PresentationAssetBindingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE, entity = PresentationAssetBindingEntity::class)
    fun upsertProfilePresentationAssetBindingRaw(binding: PresentationAssetBindingEntity)

    @Query(
        """
        SELECT * FROM presentation_profiles
        WHERE wallet_scope = :walletScope
          AND owner_address = :ownerAddress
          AND presentation_scope = :presentationScope
        """,
    )
    fun get(
        walletScope: String,
        ownerAddress: String,
        presentationScope: String,
    ): ProfilePresentationEntity?

    @Query(
        """
        SELECT * FROM presentation_profiles
        WHERE wallet_scope = :walletScope AND presentation_scope = :presentationScope
        ORDER BY updated_at_millis DESC
        """,
    )
    /**
     * Newest first by updated_at_millis, across all owners in the wallet and presentation scope.
     */
    fun listForScope(
        walletScope: String,
        presentationScope: String,
    ): List<ProfilePresentationEntity>

    @Query("SELECT * FROM presentation_profiles ORDER BY wallet_scope, owner_address, presentation_scope")
    fun listAll(): List<ProfilePresentationEntity>

    /**
     * Keyset paging over the full key. Pass the last row's three keys to get the next rows in the
     * same ascending order. For example, after (w1, a2, s1) the page resumes at (w1, a2, s2), then
     * (w1, a3, …), then w2. An empty result means no rows follow.
     */
    @Query(
        """
        SELECT * FROM presentation_profiles
        WHERE wallet_scope > :afterWalletScope
           OR (wallet_scope = :afterWalletScope AND owner_address > :afterOwnerAddress)
           OR (wallet_scope = :afterWalletScope AND owner_address = :afterOwnerAddress AND presentation_scope > :afterPresentationScope)
        ORDER BY wallet_scope ASC, owner_address ASC, presentation_scope ASC
        LIMIT :limit
        """,
    )
    fun listUpgradeBatch(
        afterWalletScope: String,
        afterOwnerAddress: String,
        afterPresentationScope: String,
        limit: Int,
    ): List<ProfilePresentationEntity>

    /**
     * The same keyset paging, kept within one wallet scope and ordered by owner address, then
     * presentation scope.
     */
    @Query(
        """
        SELECT * FROM presentation_profiles
        WHERE wallet_scope = :walletScope
          AND (owner_address > :afterOwnerAddress
           OR (owner_address = :afterOwnerAddress AND presentation_scope > :afterPresentationScope))
        ORDER BY owner_address ASC, presentation_scope ASC
        LIMIT :limit
        """,
    )
    fun listWalletUpgradeBatch(
        walletScope: String,
        afterOwnerAddress: String,
        afterPresentationScope: String,
        limit: Int,
    ): List<ProfilePresentationEntity>

    @Query(
        """
        DELETE FROM presentation_profiles
        WHERE wallet_scope = :walletScope
          AND owner_address = :ownerAddress
          AND presentation_scope = :presentationScope
        """,
    )
    /**
     * Returns the number of rows removed, which is 0 when no row matches all three keys.
     */
    fun delete(
        walletScope: String,
        ownerAddress: String,
        presentationScope: String,
    ): Int

    @Query("DELETE FROM presentation_profiles")
    fun clearAll(): Int
}
