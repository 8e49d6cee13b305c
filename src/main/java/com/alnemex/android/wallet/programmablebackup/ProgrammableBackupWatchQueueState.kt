/*
 * Watch-queue entry states with stable integer codes; fromRawValue returns null for an unknown
 * code.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchQueueState(val rawValue: Int) {
    PENDING(0),
    CLAIMED(1),
    REGISTERED(2),
    BLOCKED(3);

    companion object {
        fun fromRawValue(value: Int): ProgrammableBackupWatchQueueState? =
            entries.firstOrNull { it.rawValue == value }
    }
}
