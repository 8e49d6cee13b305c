/*
 * Room entity for the guarded_mainnet_high_water_state table, holding scope, revision, envelope,
 * signer, time, generation and MAC fields in one row. The generated equals and hashCode are
 * replaced so that byte-array fields compare by content.
 */
package com.alnemex.android.wallet

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "guarded_mainnet_high_water_state")
data class GuardedMainnetHighWaterEntity(
    @PrimaryKey val singletonId: Int,
    val schemaVersion: Int,
    val initialized: Int,
    val scopeDigest: ByteArray,
    val revision: Long,
    val envelopeDigest: ByteArray,
    val signingKeyId: String,
    val signerPublicKeyDigest: ByteArray,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val highestObservedAtMillis: Long,
    val generation: Long,
    val recordMac: ByteArray,
) {
    /**
     * A data class would compare ByteArray fields by reference; contentEquals makes two entities
     * that were read separately but hold the same digests and MAC compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is GuardedMainnetHighWaterEntity &&
            singletonId == other.singletonId &&
            schemaVersion == other.schemaVersion &&
            initialized == other.initialized &&
            scopeDigest.contentEquals(other.scopeDigest) &&
            revision == other.revision &&
            envelopeDigest.contentEquals(other.envelopeDigest) &&
            signingKeyId == other.signingKeyId &&
            signerPublicKeyDigest.contentEquals(other.signerPublicKeyDigest) &&
            issuedAtMillis == other.issuedAtMillis &&
            expiresAtMillis == other.expiresAtMillis &&
            highestObservedAtMillis == other.highestObservedAtMillis &&
            generation == other.generation &&
            recordMac.contentEquals(other.recordMac)

    /**
     * Combines the fields in the same order as equals with multiplier 31, using contentHashCode
     * for arrays so that equal entities hash equally. For example, singletonId 1 and schemaVersion
     * 2 give 31*1+2 = 33 before the next field is added.
     */
    override fun hashCode(): Int {
        var result = singletonId
        result = 31 * result + schemaVersion
        result = 31 * result + initialized
        result = 31 * result + scopeDigest.contentHashCode()
        result = 31 * result + revision.hashCode()
        result = 31 * result + envelopeDigest.contentHashCode()
        result = 31 * result + signingKeyId.hashCode()
        result = 31 * result + signerPublicKeyDigest.contentHashCode()
        result = 31 * result + issuedAtMillis.hashCode()
        result = 31 * result + expiresAtMillis.hashCode()
        result = 31 * result + highestObservedAtMillis.hashCode()
        result = 31 * result + generation.hashCode()
        result = 31 * result + recordMac.contentHashCode()
        return result
    }
}
