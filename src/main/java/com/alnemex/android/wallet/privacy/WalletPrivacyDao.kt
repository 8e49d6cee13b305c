/*
 * Room access to the four privacy tables. Every query is filtered by walletRootId except the
 * delete-all ones. A root's data can be tested or counted, loaded in one call through
 * rootEntities, and rewritten by the per-root deletes followed by the list inserts. All methods
 * are suspend, so they must be called from a coroutine.
 */
package com.alnemex.android.wallet.privacy

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal abstract class WalletPrivacyDao {
    /**
     * EXISTS yields 1 or 0, which Room maps to Boolean. Only observations are checked, so a root
     * with rows in the other tables alone reports false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM wallet_privacy_observations WHERE walletRootId = :walletRootId)")
    abstract suspend fun rootHasRows(walletRootId: String): Boolean

    @Query("SELECT * FROM wallet_privacy_observations WHERE walletRootId = :walletRootId")
    abstract suspend fun observationsForRoot(walletRootId: String): List<WalletPrivacyObservationEntity>

    @Query("SELECT COUNT(*) FROM wallet_privacy_observations WHERE walletRootId = :walletRootId")
    abstract suspend fun observationCount(walletRootId: String): Long

    @Query("SELECT * FROM wallet_privacy_relations WHERE walletRootId = :walletRootId")
    abstract suspend fun relationsForRoot(walletRootId: String): List<WalletPrivacyRelationEntity>

    @Query("SELECT COUNT(*) FROM wallet_privacy_relations WHERE walletRootId = :walletRootId")
    abstract suspend fun relationCount(walletRootId: String): Long

    @Query("SELECT * FROM wallet_privacy_clusters WHERE walletRootId = :walletRootId")
    abstract suspend fun clustersForRoot(walletRootId: String): List<WalletPrivacyClusterEntity>

    @Query("SELECT COUNT(*) FROM wallet_privacy_clusters WHERE walletRootId = :walletRootId")
    abstract suspend fun clusterCount(walletRootId: String): Long

    @Query("SELECT * FROM wallet_privacy_cluster_members WHERE walletRootId = :walletRootId")
    abstract suspend fun membersForRoot(walletRootId: String): List<WalletPrivacyClusterMemberEntity>

    @Query("SELECT COUNT(*) FROM wallet_privacy_cluster_members WHERE walletRootId = :walletRootId")
    abstract suspend fun memberCount(walletRootId: String): Long

    /**
     * Runs four separate queries in sequence with no transaction annotation, so each list reflects
     * its table at the time of its own query. An unknown root gives four empty lists.
     */
    suspend fun rootEntities(walletRootId: String): WalletPrivacyRootEntities =
        WalletPrivacyRootEntities(
            observations = observationsForRoot(walletRootId),
            relations = relationsForRoot(walletRootId),
            clusters = clustersForRoot(walletRootId),
            members = membersForRoot(walletRootId),
        )

    /**
     * REPLACE removes a row whose primary key clashes and inserts the new one. A cluster with an
     * existing walletRootId and clusterId therefore overwrites its metadata instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertObservations(observations: List<WalletPrivacyObservationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertRelations(relations: List<WalletPrivacyRelationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertClusters(clusters: List<WalletPrivacyClusterEntity>)

    /**
     * Members are keyed on all three columns, so a clash rewrites an identical row and duplicates
     * in the list end up as one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertMembers(members: List<WalletPrivacyClusterMemberEntity>)

    /**
     * The per-root deletes touch one table each, so wiping a root means calling all four.
     */
    @Query("DELETE FROM wallet_privacy_observations WHERE walletRootId = :walletRootId")
    abstract suspend fun deleteObservationsForRoot(walletRootId: String)

    @Query("DELETE FROM wallet_privacy_relations WHERE walletRootId = :walletRootId")
    abstract suspend fun deleteRelationsForRoot(walletRootId: String)

    @Query("DELETE FROM wallet_privacy_clusters WHERE walletRootId = :walletRootId")
    abstract suspend fun deleteClustersForRoot(walletRootId: String)

    @Query("DELETE FROM wallet_privacy_cluster_members WHERE walletRootId = :walletRootId")
    abstract suspend fun deleteMembersForRoot(walletRootId: String)

    /**
     * Clears this table for every wallet root.
     */
    @Query("DELETE FROM wallet_privacy_observations")
    abstract suspend fun deleteAllObservations()

    @Query("DELETE FROM wallet_privacy_relations")
    abstract suspend fun deleteAllRelations()

    @Query("DELETE FROM wallet_privacy_clusters")
    abstract suspend fun deleteAllClusters()

    @Query("DELETE FROM wallet_privacy_cluster_members")
    abstract suspend fun deleteAllMembers()
}
