/*
 * Pairs an acknowledgement proof with the acknowledger's hex signature and renders the pair as
 * JSON through the shared codec.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityRotationAcknowledgementEnvelope(
    val proof: WalletIdentityRotationAcknowledgementProof,
    val acknowledgerSignatureHex: String,
) {
    fun canonicalSignedJson(): String = WalletIdentityRotationAcknowledgementCodec.canonicalJson(this)
}
