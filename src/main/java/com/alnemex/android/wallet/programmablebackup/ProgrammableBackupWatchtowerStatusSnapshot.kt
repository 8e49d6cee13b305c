/*
 * An immutable status reading for one plan. Data-class equality compares all eight fields,
 * including sequence and the timestamp.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchtowerStatusSnapshot(
    val serviceId: String,
    val planId: String,
    val sequence: Long,
    val planSha256: String,
    val network: String,
    val status: ProgrammableBackupWatchtowerStatus,
    val statusUpdatedAtMillis: Long,
    val chainAuthority: Boolean,
)
