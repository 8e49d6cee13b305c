/*
 * Room database over the artifact and contract entity tables. It takes its version from the
 * contract object, exports its schema and exposes the DAO.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.WalletV2AdvancedRoomDatabase

@androidx.room.Database(
    entities = [
        ProgrammableBackupArtifactMaterialEntity::class,
        ProgrammableBackupContractMaterialEntity::class,
    ],
    version = ProgrammableBackupMaterialDatabaseContract.DatabaseVersion,
    exportSchema = true,
)
abstract class ProgrammableBackupMaterialDatabase : WalletV2AdvancedRoomDatabase() {
    abstract fun programmableBackupMaterialDao(): ProgrammableBackupMaterialDao
}
