package com.alnemex.android.wallet.programmablebackup

/**
 * Acknowledgement of an accepted watchtower registration.
 */
data class ProgrammableBackupWatchtowerAcknowledgement(
    val acceptedSequence: Long,
    val planSha256: String,
    val acknowledgementSha256: String,
    val acceptedAtMillis: Long,
)
