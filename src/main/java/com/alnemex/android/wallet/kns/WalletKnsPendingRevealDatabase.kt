/*
 * Room database for the pending reveal entity alone, at version 1 with schema export on.
 */
package com.alnemex.android.wallet.kns

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [WalletKnsPendingRevealEntity::class], version = 1, exportSchema = true)
abstract class WalletKnsPendingRevealDatabase : RoomDatabase() {
    abstract fun pendingRevealDao(): WalletKnsPendingRevealDao
}
