/*
 * Builds a recovery snapshot from the network's recovery contacts, failing with NoData when there
 * are none and InvalidState when validation rejects it.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork

internal suspend fun RoomWalletIdentityStorage.recoverySnapshotLookup(
    network: CoreNetwork,
    exportId: String,
    recoveryKeyId: String,
    createdAtMillis: Long
): WalletIdentityRecoverySnapshot {
    val contacts = recoveryContacts(network)
    if (contacts.isEmpty()) {
        throw WalletIdentityRecoveryException(WalletIdentityRecoveryFailure.NoData)
    }
    val snapshot = WalletIdentityRecoverySnapshot(
        exportId = exportId,
        network = network,
        recoveryKeyId = recoveryKeyId,
        createdAtMillis = createdAtMillis,
        contacts = contacts
    )
    // validatedOrNull serves only as a check here, and the snapshot built above is what gets
    // returned.
    if (snapshot.validatedOrNull() == null) {
        throw failure(WalletIdentityStorageFailure.InvalidState)
    }
    return snapshot
}
