/*
 * Holds an auto-backup change state together with a becamePending flag.
 */
package com.alnemex.android.backup

internal data class AlneMexAutoBackupChangeMark(
    val state: AlneMexAutoBackupChangeState,
    val becamePending: Boolean,
)
