/*
 * Holds a bearer token with its expiry time, and compares and hashes records by token contents and
 * expiry rather than array identity.
 */
package com.alnemex.android.wallet.ledger

/**
 * The bearer token is copied on both construction and access.
 */
public class PaymentExportSecretRecord(
    bearerToken: ByteArray,
    public val expiresAtMillis: Long,
) {
    private val tokenBytes: ByteArray = bearerToken.copyOf()

    public val bearerToken: ByteArray
        get() = tokenBytes.copyOf()

    override fun equals(other: Any?): Boolean =
        other is PaymentExportSecretRecord &&
            expiresAtMillis == other.expiresAtMillis &&
            tokenBytes.contentEquals(other.tokenBytes)

    override fun hashCode(): Int =
        tokenBytes.contentHashCode() * 31 + expiresAtMillis.hashCode()
}
