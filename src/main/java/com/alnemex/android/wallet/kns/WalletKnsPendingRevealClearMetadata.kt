/*
 * Metadata kept in the clear next to the encrypted payload and fed to the AAD codec.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsPendingRevealClearMetadata(
    val recoveryHandle: String,
    val state: String,
    val recoveryExpiresAtMillis: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
) {
    companion object {
        /**
         * Converts the state enum to its storageValue string, so the stored form matches what
         * pendingRevealState parses.
         */
        fun of(
            recoveryHandle: String,
            state: WalletKnsPendingRevealState,
            recoveryExpiresAtMillis: Long,
            createdAtMillis: Long,
            updatedAtMillis: Long,
        ) = WalletKnsPendingRevealClearMetadata(
            recoveryHandle, state.storageValue, recoveryExpiresAtMillis, createdAtMillis, updatedAtMillis,
        )
    }
}
