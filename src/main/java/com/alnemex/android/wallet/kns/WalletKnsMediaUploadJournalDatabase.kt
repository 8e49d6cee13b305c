/*
 * Room database holding only the journal entity at schema version 1 and exposing its DAO; column
 * conversions come from the journal type converters.
 */
package com.alnemex.android.wallet.kns

import androidx.annotation.Keep
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@SensitiveAndroidWallet
@Database(
    entities = [WalletKnsMediaUploadJournalEntity::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(WalletKnsMediaUploadJournalTypeConverters::class)
@Keep
abstract class WalletKnsMediaUploadJournalDatabase : RoomDatabase() {
    abstract fun journalDao(): WalletKnsMediaUploadJournalDao
}
