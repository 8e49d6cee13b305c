/*
 * Lists the categories a ProgrammableBackupWatchQueueException carries in its failure field and
 * message.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupWatchQueueFailure {
    INVALID_RECORD,
    INVALID_TIME,
    INVALID_LIMIT,
    UNSUPPORTED_SCHEMA,
    KEY_UNAVAILABLE,
    KEY_UNUSABLE,
    CRYPTO_FAILURE,
    INTEGRITY_FAILURE,
    CAPACITY_EXCEEDED,
    STALE_CLAIM,
    CONFLICT,
    LOCAL_STORAGE,
}
