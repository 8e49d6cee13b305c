/*
 * Holds one group epoch's symmetric key as base64url text, together with the group id, epoch id,
 * membership version and creation time. generate fills a 32-byte array from SecureRandom and hands
 * it to fromKeyBytes. fromKeyBytes checks the length, trims the ids and encodes the key.
 */
package com.alnemex.android.protocol

import java.security.SecureRandom

data class AlneMexGroupsV2EpochKey(
    val groupId: String,
    val epochId: String,
    val membershipVersion: Int,
    val keyBase64Url: String,
    val createdAtMillis: Long = System.currentTimeMillis()
) {
    /**
     * Decodes keyBase64Url again on every read. The nullable type means callers must handle a null
     * result.
     */
    val keyBytes: ByteArray?
        get() = AlneMexGroupsV2Base64Url.decode(keyBase64Url)

    companion object {
        const val keyByteCount = 32

        fun generate(
            groupId: String,
            epochId: String = "epoch_1",
            membershipVersion: Int = 1,
            createdAtMillis: Long = System.currentTimeMillis(),
            random: SecureRandom = SecureRandom()
        ): AlneMexGroupsV2EpochKey {
            val bytes = ByteArray(keyByteCount)
            random.nextBytes(bytes)
            return fromKeyBytes(
                groupId = groupId,
                epochId = epochId,
                membershipVersion = membershipVersion,
                keyBytes = bytes,
                createdAtMillis = createdAtMillis
            )
        }

        fun fromKeyBytes(
            groupId: String,
            epochId: String,
            membershipVersion: Int,
            keyBytes: ByteArray,
            createdAtMillis: Long = System.currentTimeMillis()
        ): AlneMexGroupsV2EpochKey {
            // Any other length, for example 16 bytes, throws IllegalArgumentException before
            // anything is encoded.
            require(keyBytes.size == keyByteCount) { "Groups v2 epoch key must be $keyByteCount bytes." }
            // Ids are trimmed only on this path; calling the constructor directly stores them
            // exactly as passed.
            return AlneMexGroupsV2EpochKey(
                groupId = groupId.trim(),
                epochId = epochId.trim(),
                membershipVersion = membershipVersion,
                keyBase64Url = AlneMexGroupsV2Base64Url.encode(keyBytes),
                createdAtMillis = createdAtMillis
            )
        }
    }
}
