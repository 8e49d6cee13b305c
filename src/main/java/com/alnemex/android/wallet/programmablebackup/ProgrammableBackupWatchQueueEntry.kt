/*
 * Holds one decoded queue entry: its identity, registration seed, optional acknowledgement and
 * scheduling fields, plus a private copy of the canonical seed JSON bytes. The class does not
 * override equals, so == compares references; sameRecord is the field-by-field comparison.
 */
package com.alnemex.android.wallet.programmablebackup

/** Durable registration descriptor, acknowledgement, and queue metadata for one pending plan. */
class ProgrammableBackupWatchQueueEntry internal constructor(
    val identity: ProgrammableBackupWatchQueueIdentity,
    val seed: ProgrammableBackupWatchtowerRegistrationSeed,
    val acknowledgement: ProgrammableBackupWatchtowerAcknowledgement?,
    val state: ProgrammableBackupWatchQueueState,
    val attemptCount: Long,
    val nextAttemptAtMillis: Long,
    val claimExpiresAtMillis: Long?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    canonicalSeedJson: ByteArray,
) {
    /**
     * Copied at construction and again on each read, so neither the caller's array nor a returned
     * copy can change the stored bytes.
     */
    private val canonicalSeedJsonValue: ByteArray = canonicalSeedJson.copyOf()

    /** Returns a copy of the canonical seed JSON. */
    fun canonicalSeedJson(): ByteArray = canonicalSeedJsonValue.copyOf()

    /**
     * The seed is compared through its canonical JSON bytes with contentEquals, not through the
     * seed object.
     */
    fun sameRecord(other: ProgrammableBackupWatchQueueEntry): Boolean =
        identity == other.identity &&
            state == other.state &&
            attemptCount == other.attemptCount &&
            nextAttemptAtMillis == other.nextAttemptAtMillis &&
            claimExpiresAtMillis == other.claimExpiresAtMillis &&
            createdAtMillis == other.createdAtMillis &&
            updatedAtMillis == other.updatedAtMillis &&
            canonicalSeedJsonValue.contentEquals(other.canonicalSeedJsonValue) &&
            acknowledgement == other.acknowledgement
}
