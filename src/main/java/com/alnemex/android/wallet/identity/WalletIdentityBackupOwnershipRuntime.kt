package com.alnemex.android.wallet.identity

import android.content.Context

/**
 * Opens a short-lived identity database to remove or restore one wallet root's backup ownership.
 *
 * The returned preimage covers both the identity tables and their one-root owner rows.
 */
internal object WalletIdentityBackupOwnershipRuntime {
    /**
     * use closes the provider whether removal returns or throws. The returned snapshot stays valid
     * after the database closes.
     */
    suspend fun removeRoot(
        context: Context,
        walletRootId: String,
    ): WalletIdentityBackupSnapshot = WalletIdentityDatabaseProvider().use { provider ->
        context.applicationContext.let(provider::get).let(::RoomWalletIdentityStorage)
            .removeBackupOwnerRoot(walletRootId)
    }

    /**
     * Pass the snapshot that removeRoot returned to restore those rows after a failed owner
     * cleanup.
     */
    suspend fun compensate(
        context: Context,
        preimage: WalletIdentityBackupSnapshot,
    ) = WalletIdentityDatabaseProvider().use { provider ->
        context.applicationContext.let(provider::get).let(::RoomWalletIdentityStorage)
            .restoreBackupSnapshotAfterFailedOwnerCleanup(preimage)
    }
}
