/*
 * Returns an opened database along with whether artifacts existed before opening.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupMaterialOpenedDatabase(
    val database: ProgrammableBackupMaterialDatabase,
    val artifactsExistedBeforeOpen: Boolean,
)
