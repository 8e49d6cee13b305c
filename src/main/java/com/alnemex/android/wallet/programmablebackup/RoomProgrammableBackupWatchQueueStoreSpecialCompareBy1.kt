/*
 * Orders receipts by observedAtMillis ascending, casting both arguments to
 * ProgrammableBackupWatchtowerReceipt, so other types throw ClassCastException.
 */
package com.alnemex.android.wallet.programmablebackup

class RoomProgrammableBackupWatchQueueStoreSpecialCompareBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as ProgrammableBackupWatchtowerReceipt).observedAtMillis,
        (b as ProgrammableBackupWatchtowerReceipt).observedAtMillis,
    )
}
