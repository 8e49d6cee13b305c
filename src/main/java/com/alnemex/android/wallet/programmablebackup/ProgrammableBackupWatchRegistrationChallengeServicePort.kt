package com.alnemex.android.wallet.programmablebackup

/**
 * Challenge-bound service boundary for watchtower registrations.
 */
interface ProgrammableBackupWatchRegistrationChallengeServicePort {
    /**
     * Returns a fresh challenge for one serviceId.
     */
    suspend fun freshChallenge(serviceId: String): ProgrammableBackupWatchtowerChallenge

    /**
     * Sends one canonical registration body to the service and returns its raw response.
     */
    suspend fun register(
        serviceId: String,
        canonicalRequestJson: ByteArray,
    ): ByteArray
}
