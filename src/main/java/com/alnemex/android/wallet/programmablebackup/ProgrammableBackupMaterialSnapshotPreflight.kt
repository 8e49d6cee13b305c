/*
 * Validates a backup material snapshot, and since it returns nothing, any rejection surfaces as an
 * exception.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupMaterialSnapshotPreflight {
    fun validate(snapshot: ProgrammableBackupMaterialBatch)
}
