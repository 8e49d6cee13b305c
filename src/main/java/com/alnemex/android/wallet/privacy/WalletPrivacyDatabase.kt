/*
 * Room database at schema version 1 holding the four privacy tables, with exportSchema off. Room
 * generates the DAO that privacyDao returns.
 */
package com.alnemex.android.wallet.privacy

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        WalletPrivacyObservationEntity::class,
        WalletPrivacyRelationEntity::class,
        WalletPrivacyClusterEntity::class,
        WalletPrivacyClusterMemberEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class WalletPrivacyDatabase : RoomDatabase() {
    internal abstract fun privacyDao(): WalletPrivacyDao
}
