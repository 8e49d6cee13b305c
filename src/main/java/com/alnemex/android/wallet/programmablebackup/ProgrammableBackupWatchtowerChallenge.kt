package com.alnemex.android.wallet.programmablebackup

/**
 * Server challenge returned before signing a registration.
 */
data class ProgrammableBackupWatchtowerChallenge(
    val watchtowerId: String,
    val challengeNonce: String,
    val issuedAtMillis: Long,
    val challengeExpiresAtMillis: Long,
)
