/*
 * Decoded Kaspa address: hrp, address type and payload bytes.
 */
package com.alnemex.android.wallet

data class DecodedKaspaAddress(
    val hrp: String,
    val type: KaspaAddressType,
    val payload: ByteArray,
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean =
        other is DecodedKaspaAddress &&
            hrp == other.hrp &&
            type == other.type &&
            payload.contentEquals(other.payload)

    /**
     * Mixes fields with multiplier 31, hashing payload by content so it agrees with equals.
     */
    override fun hashCode(): Int =
        (hrp.hashCode() * 31 + type.hashCode()) * 31 + payload.contentHashCode()
}
