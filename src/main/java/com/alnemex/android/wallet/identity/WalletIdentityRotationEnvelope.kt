/*
 * Wraps a rotation proof with signatures from the old and new identities.
 * WalletIdentityRotationCodec handles both canonical serialisation and validation.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityRotationEnvelope(
    val proof: WalletIdentityRotationProof,
    val oldIdentitySignatureHex: String,
    val newIdentitySignatureHex: String
) {
    fun canonicalSignedJson(): String = WalletIdentityRotationCodec.canonicalJson(this)

    /**
     * The return type is whatever the codec's validate returns.
     */
    fun validate(
        nowMillis: Long,
        dependencies: WalletIdentityRotationVerificationDependencies
    ) = WalletIdentityRotationCodec.validate(
        envelope = this,
        nowMillis = nowMillis,
        dependencies = dependencies
    )
}
