/*
 * Defines per-scopeId storage of a bearer token and its expiry, read back as a nullable record,
 * plus a reset for a new process.
 */
package com.alnemex.android.wallet.ledger

public interface PaymentExportSecretStore {
    public fun resetForNewProcess()

    public fun save(
        scopeId: String,
        bearerToken: ByteArray,
        expiresAtMillis: Long,
    )

    public fun read(scopeId: String): PaymentExportSecretRecord?

    public fun remove(scopeId: String)
}
