/*
 * Keeps per-wallet-root privacy data (observations, relations, clusters and cluster members) in a
 * Room database behind WalletPrivacyStorage. Each public method runs its DAO work through
 * storageCall, which turns unexpected errors into typed storage failures. Work that touches
 * several tables runs inside one Room transaction, so a thrown failure rolls back every write made
 * so far. replaceRoot checks counts the caller saw, keeps existing observations and relations, and
 * rewrites clusters and members in full.
 */
package com.alnemex.android.wallet.privacy

import androidx.room.withTransaction
import java.util.concurrent.CancellationException

internal class RoomWalletPrivacyStorage(
    private val database: WalletPrivacyDatabase,
) : WalletPrivacyStorage {
    private val dao: WalletPrivacyDao = database.privacyDao()

    /**
     * The id is checked before any database access, so a bad id fails as InvalidRequest. The
     * transaction makes the rows handed to toValidatedRootRead come from one state of the
     * database.
     */
    override suspend fun readRoot(walletRootId: String): WalletPrivacyRootRead {
        requireCanonicalRootId(walletRootId, WalletPrivacyStorageFailure.InvalidRequest)
        return storageCall {
            database.withTransaction {
                dao.rootEntities(walletRootId).toValidatedRootRead(walletRootId)
            }
        }
    }

    /**
     * A single DAO query, so no transaction is opened.
     */
    override suspend fun hasRootRows(walletRootId: String): Boolean {
        requireCanonicalRootId(walletRootId, WalletPrivacyStorageFailure.InvalidRequest)
        return storageCall { dao.rootHasRows(walletRootId) }
    }

    override suspend fun replaceRoot(
        snapshot: WalletPrivacySnapshot,
        expectedObservationCount: Long,
        expectedRelationCount: Long,
    ) {
        // A count can never be negative, so such a request is rejected before the database is
        // touched.
        if (expectedObservationCount < 0L || expectedRelationCount < 0L) {
            privacyStorageFailure(WalletPrivacyStorageFailure.InvalidRequest)
        }
        // The snapshot is validated outside the transaction, so anything toValidatedRootRead
        // rejects fails before any write.
        val validated = snapshot.toValidatedRootRead()
        return storageCall {
            database.withTransaction {
                val walletRootId = snapshot.walletRootId
                // Counts differing from what the caller saw mean another write happened in between.
                if (dao.observationCount(walletRootId) != expectedObservationCount) {
                    privacyStorageFailure(WalletPrivacyStorageFailure.StorageConflict)
                }
                if (dao.relationCount(walletRootId) != expectedRelationCount) {
                    privacyStorageFailure(WalletPrivacyStorageFailure.StorageConflict)
                }
                val current = dao.rootEntities(walletRootId).toValidatedRootRead(walletRootId)
                // A stored row missing from the snapshot looks up null, which never equals it, so
                // it fails as InvalidState too. Any throw here rolls back the whole transaction.
                val incomingObservations = validated.observations.associateBy { it.transactionId }
                val incomingRelations = validated.relations.associateBy { it.evidenceId }
                // Every stored row must reappear unchanged in the incoming snapshot.
                for (observation in current.observations) {
                    if (incomingObservations[observation.transactionId] != observation) {
                        privacyStorageFailure(WalletPrivacyStorageFailure.InvalidState)
                    }
                }
                for (evidence in current.relations) {
                    if (incomingRelations[evidence.evidenceId] != evidence) {
                        privacyStorageFailure(WalletPrivacyStorageFailure.InvalidState)
                    }
                }
                val currentObservationIds = current.observations.mapTo(HashSet()) {
                    it.transactionId
                }
                val currentEvidenceIds = current.relations.mapTo(HashSet()) { it.evidenceId }
                // Only rows with ids not yet stored are inserted. For example, stored {A, B} and
                // incoming {A, B, C} (with A and B unchanged) inserts only C.
                val observations = validated.observations
                    .filter { it.transactionId !in currentObservationIds }
                    .map { it.toEntity() }
                val relations = validated.relations
                    .filter { it.evidenceId !in currentEvidenceIds }
                    .map { it.toEntity() }
                // Empty lists skip the DAO call.
                if (observations.isNotEmpty()) {
                    dao.insertObservations(observations)
                }
                if (relations.isNotEmpty()) {
                    dao.insertRelations(relations)
                }
                // Clusters and members are dropped and rebuilt from the snapshot, unlike
                // observations and relations, which are only added to. Members are deleted before
                // clusters, the same order clearRoot uses.
                dao.deleteMembersForRoot(walletRootId)
                dao.deleteClustersForRoot(walletRootId)
                val clusterEntities = validated.clusters.map { it.toEntity() }
                val memberEntities = validated.clusters.flatMap { it.toMemberEntities() }
                if (clusterEntities.isNotEmpty()) {
                    dao.insertClusters(clusterEntities)
                }
                if (memberEntities.isNotEmpty()) {
                    dao.insertMembers(memberEntities)
                }
                // The stored counts after the writes must match the validated snapshot. A mismatch
                // throws inside the transaction and undoes the inserts and deletes above.
                if (dao.observationCount(walletRootId) != validated.observationCount) {
                    privacyStorageFailure(WalletPrivacyStorageFailure.InvalidState)
                }
                if (dao.relationCount(walletRootId) != validated.relationCount) {
                    privacyStorageFailure(WalletPrivacyStorageFailure.InvalidState)
                }
                if (dao.clusterCount(walletRootId) != validated.clusters.size.toLong()) {
                    privacyStorageFailure(WalletPrivacyStorageFailure.InvalidState)
                }
                if (dao.memberCount(walletRootId) != memberEntities.size.toLong()) {
                    privacyStorageFailure(WalletPrivacyStorageFailure.InvalidState)
                }
            }
        }
    }

    /**
     * Rows are deleted in the order members, clusters, relations, observations, all in one
     * transaction, so a failure leaves the root unchanged.
     */
    override suspend fun clearRoot(walletRootId: String) {
        requireCanonicalRootId(walletRootId, WalletPrivacyStorageFailure.InvalidRequest)
        storageCall {
            database.withTransaction {
                dao.deleteMembersForRoot(walletRootId)
                dao.deleteClustersForRoot(walletRootId)
                dao.deleteRelationsForRoot(walletRootId)
                dao.deleteObservationsForRoot(walletRootId)
            }
        }
    }

    /**
     * Uses the same delete order as clearRoot but covers every root, and it takes no id to check.
     */
    override suspend fun clearAll() {
        storageCall {
            database.withTransaction {
                dao.deleteAllMembers()
                dao.deleteAllClusters()
                dao.deleteAllRelations()
                dao.deleteAllObservations()
            }
        }
    }

    /**
     * CancellationException is rethrown so coroutine cancellation is not reported as a storage
     * failure. WalletPrivacyStorageException is rethrown so failures raised inside the block, such
     * as StorageConflict, keep their kind.
     */
    private suspend fun <T> storageCall(block: suspend () -> T): T =
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: WalletPrivacyStorageException) {
            throw error
        } catch (error: Throwable) {
            // Errors that hasSQLiteConstraintCause flags become InvalidState. Every other error
            // becomes LocalStorage.
            if (error.hasSQLiteConstraintCause()) {
                privacyStorageFailure(WalletPrivacyStorageFailure.InvalidState)
            }
            privacyStorageFailure(WalletPrivacyStorageFailure.LocalStorage)
        }
}
