/*
 * Room database over the five identity tables at schema version 4, with its schema exported and
 * custom type converters applied. identityDao exposes the one module-internal DAO that reads and
 * writes all five tables.
 */
package com.alnemex.android.wallet.identity

import androidx.room.Database
import androidx.room.TypeConverters
import com.alnemex.android.wallet.WalletV2AdvancedRoomDatabase

@Database(
    entities = [
        WalletIdentityContactEntity::class,
        WalletIdentityHistoryEntity::class,
        WalletIdentityDeliveryEntity::class,
        WalletIdentityChatBindingEntity::class,
        WalletIdentityBackupOwnerEntity::class,
    ],
    version = 4,
    exportSchema = true,
)
@TypeConverters(WalletIdentityRoomConverters::class)
abstract class WalletIdentityDatabase : WalletV2AdvancedRoomDatabase() {
    internal abstract fun identityDao(): WalletIdentityDao
}
