/*
 * Breaks ties left by the wrapped comparator using receiptId, so receipts with equal earlier keys
 * still sort deterministically; arguments must be ProgrammableBackupWatchtowerReceipt instances.
 */
package com.alnemex.android.wallet.programmablebackup

class RoomProgrammableBackupWatchQueueStoreSpecialThenBy1<T>(
    private val comparator: Comparator<in T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(
            (a as ProgrammableBackupWatchtowerReceipt).receiptId,
            (b as ProgrammableBackupWatchtowerReceipt).receiptId,
        )
    }
}
