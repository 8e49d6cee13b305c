/*
 * Restore outcomes for one instance, each mapped to a fixed lowercase wireValue string.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupLifecycleRestoreDisposition(val wireValue: String) {
    INSERT("insert"),
    IDEMPOTENT("idempotent"),
    STALE("stale"),
    CONFLICT("conflict"),
    RECONCILIATION_REQUIRED("reconciliation_required"),
}
