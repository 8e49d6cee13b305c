/*
 * Stages at which an export can be rejected; every ProgrammableBackupExportException carries
 * exactly one of them.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupExportFailure {
    INVALID_REQUEST,
    MATERIAL_NOT_FOUND,
    SOURCE_REJECTED,
    LIMIT_EXCEEDED,
    MISSING_LIFECYCLE,
    DUPLICATE_LIFECYCLE,
    EXTRA_LIFECYCLE,
    STALE_MATERIAL,
    IDENTITY_MISMATCH,
    NATIVE_PREFLIGHT_REJECTED,
    ROUND_TRIP_MISMATCH,
}
