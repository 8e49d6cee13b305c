/*
 * Names the two results an enqueue can report: inserted or idempotent.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchQueueEnqueueAction {
    INSERTED,
    IDEMPOTENT,
}
