/*
 * Holds a provider key id and a public key hex string, built only through create, which requires
 * isProviderKeyId and the 64-length isLowerMediaHex check and fails with InvalidKeyPin otherwise;
 * toString hides both values.
 */
package com.alnemex.android.wallet.kns

class WalletKnsImageProviderKeyPin private constructor(
    val keyId: String,
    val publicKeyHex: String
) {
    companion object {
        fun create(
            keyId: String,
            publicKeyHex: String
        ): WalletKnsImageProviderKeyPin {
            if (!isProviderKeyId(keyId) ||
                !publicKeyHex.isLowerMediaHex(64)
            ) {
                providerFail(WalletKnsImageProviderFailureCode.InvalidKeyPin)
            }
            return WalletKnsImageProviderKeyPin(keyId, publicKeyHex)
        }
    }

    override fun toString(): String =
        "WalletKnsImageProviderKeyPin(keyId=[redacted], publicKeyHex=[redacted])"
}
