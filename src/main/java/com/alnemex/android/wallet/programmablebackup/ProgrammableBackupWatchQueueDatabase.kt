/*
 * Declares the Room database over the queue, metadata, projection head and projection receipt
 * tables. Its version comes from the contract, and exportSchema keeps a schema file for each
 * version. Each DAO accessor returns Room's generated implementation.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        ProgrammableBackupWatchQueueEntity::class,
        ProgrammableBackupWatchQueueMetadataEntity::class,
        ProgrammableBackupWatchProjectionHeadEntity::class,
        ProgrammableBackupWatchProjectionReceiptEntity::class,
    ],
    version = ProgrammableBackupWatchQueueDatabaseContract.DatabaseVersion,
    exportSchema = true,
)
abstract class ProgrammableBackupWatchQueueDatabase : RoomDatabase() {
    abstract fun watchQueueDao(): ProgrammableBackupWatchQueueDao
    abstract fun watchProjectionDao(): ProgrammableBackupWatchProjectionDao
}
