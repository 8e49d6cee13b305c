/*
 * Derived hashes, transfer id and preimage of a transfer; preimage reads return copies.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3B06TransferIdentity(
    val sourceSha256: String,
    val transferSha256: String,
    val transferId: String,
    private val preimage: ByteArray,
) {
    fun preimageBytes(): ByteArray = preimage.copyOf()
}
