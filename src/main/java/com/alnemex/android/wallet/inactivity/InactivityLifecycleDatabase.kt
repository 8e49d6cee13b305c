/*
 * Room database for six inactivity tables (states, beneficiaries, checkpoint beneficiaries,
 * events, intents and checkpoints) at schema version 1. It exports its schema, converts column
 * types with InactivityRoomTypeConverters and exposes a single DAO.
 */
package com.alnemex.android.wallet.inactivity

import androidx.room.Database
import androidx.room.TypeConverters
import com.alnemex.android.wallet.WalletV2AdvancedRoomDatabase

@Database(
    entities = [
        InactivityStateEntity::class,
        InactivityBeneficiaryEntity::class,
        InactivityCheckpointBeneficiaryEntity::class,
        InactivityEventEntity::class,
        InactivityIntentEntity::class,
        InactivityCheckpointEntity::class
    ],
    version = 1,
    exportSchema = true
)
@TypeConverters(InactivityRoomTypeConverters::class)
abstract class InactivityLifecycleDatabase : WalletV2AdvancedRoomDatabase() {
    abstract fun inactivityLifecycleDao(): InactivityLifecycleDao
}
