/*
 * Lists the projection failure reasons: invalid record, exceeded limit, native preflight rejection
 * and duplicate contract, outpoint or covenant.
 */
package com.alnemex.android.wallet.programmablebackup

internal enum class ProgrammableBackupLifecycleProjectionFailure {
    INVALID_RECORD,
    LIMIT_EXCEEDED,
    NATIVE_PREFLIGHT_REJECTED,
    DUPLICATE_CONTRACT,
    DUPLICATE_OUTPOINT,
    DUPLICATE_COVENANT,
}
