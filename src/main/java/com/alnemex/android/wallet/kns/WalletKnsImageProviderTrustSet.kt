/*
 * Holds one or two provider key pins indexed by key id and is built only through create, which
 * validates the set. requirePin returns the pin for a key id and fails with UntrustedKey when no
 * pin matches.
 */
package com.alnemex.android.wallet.kns

class WalletKnsImageProviderTrustSet private constructor(
    pins: Collection<WalletKnsImageProviderKeyPin>,
) {
    private val pinsByKeyId = pins.associateBy(WalletKnsImageProviderKeyPin::keyId)

    internal fun requirePin(keyId: String): WalletKnsImageProviderKeyPin =
        pinsByKeyId[keyId] ?: providerFail(WalletKnsImageProviderFailureCode.UntrustedKey)

    override fun toString(): String = "WalletKnsImageProviderTrustSet(pins=[redacted])"

    companion object {
        fun create(
            pins: Collection<WalletKnsImageProviderKeyPin>,
        ): WalletKnsImageProviderTrustSet {
            val values = pins.toList()
            // The set fails with InvalidTrustSet when it is empty, has three or more pins, or has
            // two pins that share a keyId or a publicKeyHex.
            if (values.size !in 1..2 ||
                values.map(WalletKnsImageProviderKeyPin::keyId).distinct().size != values.size ||
                values.map(WalletKnsImageProviderKeyPin::publicKeyHex).distinct().size != values.size
            ) {
                providerFail(WalletKnsImageProviderFailureCode.InvalidTrustSet)
            }
            return WalletKnsImageProviderTrustSet(values)
        }
    }
}
