/*
 * Supplies the current time in milliseconds through an interface callers implement.
 */
package com.alnemex.android.wallet.programmablebackup

interface ProgrammableBackupWatchRegistrationClock {
    fun nowMillis(): Long
}
