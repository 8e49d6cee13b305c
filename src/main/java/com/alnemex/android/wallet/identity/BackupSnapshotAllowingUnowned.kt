/*
 * Builds a backup snapshot that allows entries without an owner.
 */
package com.alnemex.android.wallet.identity

internal suspend fun RoomWalletIdentityStorage.backupSnapshotAllowingUnowned():
    WalletIdentityBackupSnapshot = validatedBackupSnapshot(requireCompleteOwnership = false)
