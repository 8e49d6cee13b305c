/*
 * Room database with only the high-water entity, versioned by the shared contract constant.
 */
package com.alnemex.android.wallet

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [GuardedMainnetHighWaterEntity::class],
    version = GuardedMainnetHighWaterDatabaseContract.Version,
    exportSchema = false,
)
internal abstract class GuardedMainnetHighWaterDatabase : RoomDatabase() {
    abstract fun highWaterDao(): GuardedMainnetHighWaterDao
}
