/*
 * Reports wall-clock time in epoch milliseconds for watch registration.
 */
package com.alnemex.android.wallet.programmablebackup

object SystemProgrammableBackupWatchRegistrationClock : ProgrammableBackupWatchRegistrationClock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
