/*
 * Pairs a recovery snapshot with its hex signature and renders both as canonical JSON through the
 * codec.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityRecoveryEnvelope(
    val snapshot: WalletIdentityRecoverySnapshot,
    val recoverySignatureHex: String,
) {
    fun canonicalSignedJson(): String = WalletIdentityRecoveryCodec.canonicalJson(
        snapshot = snapshot,
        signature = recoverySignatureHex,
    )
}
