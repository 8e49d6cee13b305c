/*
 * Room database for the snapshot and UTXO tables at schema version 3, with cacheDao giving
 * internal access.
 */
package com.alnemex.android.wallet.balance

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        WalletBalanceAddressSnapshotEntity::class,
        WalletBalanceUtxoEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class WalletBalanceCacheDatabase : RoomDatabase() {
    internal abstract fun cacheDao(): WalletBalanceCacheDao
}
