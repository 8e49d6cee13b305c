package com.alnemex.android.backup

/**
 * Holds the change state together with the becamePending flag.
 */
data class AlneMexAutoBackupChangeMark(
    val state: AlneMexAutoBackupChangeState,
    val becamePending: Boolean,
)
