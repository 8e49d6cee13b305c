/*
 * Opens the feed database at schema version 1, running each PulseV2StorageContract schema
 * statement on creation.
 */
package com.alnemex.android.pulse

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class PulseV2SQLiteOpenHelper(
    context: Context,
    databaseName: String
) : SQLiteOpenHelper(context, databaseName, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        PulseV2StorageContract.schemaStatements.forEach(db::execSQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 1) {
            PulseV2StorageContract.schemaStatements.forEach(db::execSQL)
        }
    }

    /**
     * onConfigure runs on every open before onCreate, so foreign keys are enforced even while the
     * schema is built.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }
}
