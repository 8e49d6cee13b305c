/*
 * Pairs an ownership bundle with its JSON encoding and keeps a private copy of the bytes.
 */
package com.alnemex.android.wallet.ledger

/** Ownership bundle with a defensively copied encoding of it as JSON bytes. */
class PreparedPaymentExportOwnershipProof(
    val bundle: PaymentExportOwnershipBundle,
    encodedJson: ByteArray,
) {
    /**
     * The bytes are copied when the object is built and again on each read, so a caller's array
     * never shares storage with this object.
     */
    private val encodedBytes = encodedJson.copyOf()
    val encodedJson: ByteArray
        get() = encodedBytes.copyOf()

    /**
     * Compares the byte contents, because array equality would only compare references.
     */
    override fun equals(other: Any?): Boolean =
        other is PreparedPaymentExportOwnershipProof &&
            bundle == other.bundle &&
            encodedBytes.contentEquals(other.encodedBytes)

    override fun hashCode(): Int =
        31 * bundle.hashCode() + encodedBytes.contentHashCode()
}
