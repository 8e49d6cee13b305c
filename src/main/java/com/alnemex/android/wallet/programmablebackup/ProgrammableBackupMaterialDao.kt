/*
 * Room queries over the artifact and contract tables, all keyed by binary tags. They cover batch
 * inserts and updates that abort on conflict, per-root existence checks and counts, capped ordered
 * reads, an outpoint lookup and per-root deletes.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ProgrammableBackupMaterialDao {
    /**
     * Any primary-key or unique conflict fails the call instead of replacing the row, and Room
     * rolls back the whole list.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertArtifacts(entities: List<ProgrammableBackupArtifactMaterialEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertContracts(entities: List<ProgrammableBackupContractMaterialEntity>)

    /**
     * Returns how many rows were matched by primary key and updated; entities with no stored row
     * are skipped, so a count below the list size means some rows were missing.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    suspend fun updateContracts(
        entities: List<ProgrammableBackupContractMaterialEntity>,
    ): Int

    /**
     * Looks only at the artifacts table, so a root that has contract rows but no artifacts reports
     * false.
     */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM wallet_programmable_backup_artifacts " +
            "WHERE wallet_root_tag = :walletRootTag LIMIT 1)",
    )
    suspend fun rootHasRows(walletRootTag: ByteArray): Boolean

    @Query("SELECT COUNT(*) FROM wallet_programmable_backup_artifacts WHERE wallet_root_tag = :walletRootTag")
    suspend fun artifactCount(walletRootTag: ByteArray): Int

    @Query("SELECT COUNT(*) FROM wallet_programmable_backup_contracts WHERE wallet_root_tag = :walletRootTag")
    suspend fun contractCount(walletRootTag: ByteArray): Int

    /**
     * Ordered by artifact_id so repeated reads return the same order, with limit capping the rows
     * returned.
     */
    @Query(
        "SELECT * FROM wallet_programmable_backup_artifacts " +
            "WHERE wallet_root_tag = :walletRootTag ORDER BY artifact_id ASC LIMIT :limit",
    )
    suspend fun artifactsForWallet(
        walletRootTag: ByteArray,
        limit: Int,
    ): List<ProgrammableBackupArtifactMaterialEntity>

    /**
     * Sorts by template, then sequence_index, with instance_id as the final tie-break, so the
     * order is deterministic.
     */
    @Query(
        "SELECT * FROM wallet_programmable_backup_contracts " +
            "WHERE wallet_root_tag = :walletRootTag " +
            "ORDER BY template_wire_value ASC, sequence_index ASC, instance_id ASC LIMIT :limit",
    )
    suspend fun contractsForWallet(
        walletRootTag: ByteArray,
        limit: Int,
    ): List<ProgrammableBackupContractMaterialEntity>

    /**
     * Returns null when no contract has the tag; if several share it, returns the one with the
     * lowest instance_id.
     */
    @Query(
        "SELECT * FROM wallet_programmable_backup_contracts " +
            "WHERE outpoint_tag = :outpointTag ORDER BY instance_id ASC LIMIT 1",
    )
    suspend fun contractByOutpoint(outpointTag: ByteArray): ProgrammableBackupContractMaterialEntity?

    @Query("DELETE FROM wallet_programmable_backup_contracts WHERE wallet_root_tag = :walletRootTag")
    suspend fun deleteBackupContracts(walletRootTag: ByteArray): Int

    /**
     * Like the contract delete above, removes one root's rows and returns the deleted count; the
     * two deletes are separate calls, not one transaction.
     */
    @Query("DELETE FROM wallet_programmable_backup_artifacts WHERE wallet_root_tag = :walletRootTag")
    suspend fun deleteBackupArtifacts(walletRootTag: ByteArray): Int
}
