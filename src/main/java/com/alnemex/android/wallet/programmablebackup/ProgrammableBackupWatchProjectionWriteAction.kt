/*
 * Lists the three results that a watch projection write can report.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchProjectionWriteAction {
    APPLIED,
    IDEMPOTENT,
    STALE
}
