/*
 * Single-method builder of the Room database, letting the provider choose persistent or in-memory
 * construction.
 */
package com.alnemex.android.wallet.programmablebackup

import android.content.Context

internal fun interface ProgrammableBackupMaterialDatabaseFactory {
    fun create(context: Context): ProgrammableBackupMaterialDatabase
}
