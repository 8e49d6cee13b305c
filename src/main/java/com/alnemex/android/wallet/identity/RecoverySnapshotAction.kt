/*
 * Runs a recovery snapshot lookup for one network, export and recovery key inside a single Room
 * transaction, after rejecting a non-positive creation time.
 */
package com.alnemex.android.wallet.identity

import androidx.room.withTransaction
import com.alnemex.android.core.CoreNetwork

internal class RecoverySnapshotAction(
    private val createdAtMillis: Long,
    private val storage: RoomWalletIdentityStorage,
    private val network: CoreNetwork,
    private val exportId: String,
    private val recoveryKeyId: String,
) : suspend () -> WalletIdentityRecoverySnapshot {
    override suspend fun invoke(): WalletIdentityRecoverySnapshot {
        // A zero or negative timestamp fails with InvalidState before any database work starts.
        if (createdAtMillis <= 0) throw storage.failure(WalletIdentityStorageFailure.InvalidState)
        return storage.database.withTransaction {
            storage.recoverySnapshotLookup(network, exportId, recoveryKeyId, createdAtMillis)
        }
    }
}
