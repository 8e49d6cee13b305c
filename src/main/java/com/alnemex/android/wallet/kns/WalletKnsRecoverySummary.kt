/*
 * Summarises one recovery by its handle, pending reveal state and expiry time.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.protocol.Hashing

data class WalletKnsRecoverySummary(
    val recoveryHandle: String,
    val state: WalletKnsPendingRevealState,
    val recoveryExpiresAtMillis: Long
) {
    /**
     * Recomputed as the handle's SHA-256 hex on every read, so it gives a stable id while toString
     * hides the handle.
     */
    val id: String
        get() = Hashing.sha256Hex(recoveryHandle)

    override fun toString(): String = "WalletKnsRecoverySummary(" +
        "recoveryHandle=[redacted], state=$state, recoveryExpiresAtMillis=$recoveryExpiresAtMillis)"
}
