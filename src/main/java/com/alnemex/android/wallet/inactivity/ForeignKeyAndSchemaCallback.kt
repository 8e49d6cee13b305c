/*
 * Room callback that, on each database open, enables SQLite foreign key checks and then runs the
 * inactivity lifecycle schema validator.
 */
package com.alnemex.android.wallet.inactivity

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

internal class ForeignKeyAndSchemaCallback(private val requireWal: Boolean) : RoomDatabase.Callback() {
    override fun onOpen(db: SupportSQLiteDatabase) {
        // SQLite leaves foreign keys off per connection, so cascades depend on this.
        db.setForeignKeyConstraintsEnabled(true)
        InactivityLifecycleSchemaValidator.validate(db, requireWal)
    }
}
