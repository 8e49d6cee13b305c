/*
 * Fixed bounds on payload sizes, row counts, retries and timings for the watch queue.
 */
package com.alnemex.android.wallet.programmablebackup

/** Storage limits for the watch queue. */
internal object ProgrammableBackupWatchQueueLimits {
    const val StorageSchemaVersion = 1
    const val ClaimTokenBytes = 32
    const val MaximumPlaintextBytes = 32 * 1024
    const val EncryptedEnvelopeOverheadBytes = 29
    /**
     * For example, 32 * 1024 + 29 gives 32797 bytes for the largest encrypted payload.
     */
    const val MaximumEncryptedPayloadBytes =
        MaximumPlaintextBytes + EncryptedEnvelopeOverheadBytes
    const val TagBytes = 32
    const val MaximumRows = 1024
    const val MaximumQueryRows = 64
    const val MaximumServicesPerProjection = 8
    const val MaximumAttempts = 32L
    /**
     * Five minutes, or 300000 milliseconds.
     */
    const val MaximumClaimMillis = 5L * 60L * 1000L
    /**
     * One day, or 86400000 milliseconds.
     */
    const val MaximumRetryDelayMillis = 24L * 60L * 60L * 1000L
    /**
     * 16 MiB, also used by the open callback as the journal size limit when WAL is required.
     */
    const val MaximumTotalCiphertextBytes = 16L * 1024L * 1024L
}
