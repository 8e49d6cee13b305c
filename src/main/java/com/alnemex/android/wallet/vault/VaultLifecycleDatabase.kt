/*
 * Room database for vault lifecycle data, exposing one DAO accessor.
 */
package com.alnemex.android.wallet.vault

import com.alnemex.android.wallet.WalletV2AdvancedRoomDatabase

abstract class VaultLifecycleDatabase : WalletV2AdvancedRoomDatabase() {
    abstract fun vaultLifecycleDao(): VaultLifecycleDao
}
