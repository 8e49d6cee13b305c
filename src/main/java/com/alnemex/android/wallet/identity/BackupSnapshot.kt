/*
 * Builds a backup snapshot that requires every entry to be owned.
 */
package com.alnemex.android.wallet.identity

internal suspend fun RoomWalletIdentityStorage.backupSnapshot(): WalletIdentityBackupSnapshot =
    validatedBackupSnapshot(requireCompleteOwnership = true)
