package com.alnemex.android.wallet

/**
 * The highest accepted config revision: digest of its envelope, the signing key and its time
 * window. Arrays are compared by content, so a read-back equals what was written.
 */
class GuardedMainnetHighWaterMark(
    val revision: Long,
    val envelopeDigest: ByteArray,
    val signingKeyId: String,
    val signerPublicKeyDigest: ByteArray,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
) {
    override fun equals(other: Any?): Boolean =
        other is GuardedMainnetHighWaterMark &&
            revision == other.revision &&
            envelopeDigest.contentEquals(other.envelopeDigest) &&
            signingKeyId == other.signingKeyId &&
            signerPublicKeyDigest.contentEquals(other.signerPublicKeyDigest) &&
            issuedAtMillis == other.issuedAtMillis &&
            expiresAtMillis == other.expiresAtMillis

    override fun hashCode(): Int =
        ((revision.hashCode() * 31 + envelopeDigest.contentHashCode()) * 31 + signingKeyId.hashCode()) * 31 +
            signerPublicKeyDigest.contentHashCode()
}
