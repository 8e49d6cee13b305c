/*
 * Room access to the single high-water row. singleton reads the id 1 row, insert adds a row,
 * rowCount counts every row in the table, and replaceExact rewrites the id 1 row only when the
 * stored initialized flag, generation and record MAC still equal the expected values passed in.
 */
package com.alnemex.android.wallet

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface GuardedMainnetHighWaterDao {
    @Query(
        "SELECT initialized, revision, envelope_digest, signing_key_id, signer_public_key_digest, issued_at_ms, " +
            "expires_at_ms, highest_observed_at_ms, generation, record_mac FROM wallet_guarded_mainnet_high_water " +
            "WHERE id = 1 LIMIT 2",
    )
    suspend fun singleton(): GuardedMainnetHighWaterEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: GuardedMainnetHighWaterEntity): Long

    @Query("SELECT COUNT(*) FROM wallet_guarded_mainnet_high_water")
    suspend fun rowCount(): Int

    @Query(
        "UPDATE wallet_guarded_mainnet_high_water SET " +
            "revision = :revision, envelope_digest = :envelopeDigest, signing_key_id = :signingKeyId, " +
            "signer_public_key_digest = :signerPublicKeyDigest, issued_at_ms = :issuedAtMillis, " +
            "expires_at_ms = :expiresAtMillis, highest_observed_at_ms = :highestObservedAtMillis, " +
            "generation = :generation, record_mac = :recordMac " +
            "WHERE id = 1 AND initialized = :initialized AND generation = :expectedGeneration AND " +
            "record_mac = :expectedRecordMac",
    )
    /**
     * Works as a compare-and-swap: it returns the number of rows changed, so 0 means the stored
     * row no longer matches the expected generation, MAC or initialized flag.
     */
    suspend fun replaceExact(
        initialized: Int,
        revision: Long,
        envelopeDigest: ByteArray,
        signingKeyId: String,
        signerPublicKeyDigest: ByteArray,
        issuedAtMillis: Long,
        expiresAtMillis: Long,
        highestObservedAtMillis: Long,
        generation: Long,
        recordMac: ByteArray,
        expectedGeneration: Long,
        expectedRecordMac: ByteArray,
    ): Int
}
