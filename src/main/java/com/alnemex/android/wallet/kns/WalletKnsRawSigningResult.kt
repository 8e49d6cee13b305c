/*
 * Holds the result of signing a raw message: the three shared signing-result fields, plus the
 * message and its hex signature.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

/**
 * Equality covers all five properties, so two results for the same intent are equal only when the
 * messages and signatures also match.
 */
data class WalletKnsRawSigningResult(
    override val intentSha256: String,
    override val route: WalletAddressRoute,
    override val identitySequence: Long,
    val rawMessage: String,
    val signatureHex: String
) : WalletKnsSigningResult {
    override fun toString(): String = "WalletKnsRawSigningResult(" +
        "intentSha256=$intentSha256, route=$route, identitySequence=$identitySequence, " +
        "rawMessage=$rawMessage, signatureHex=$signatureHex)"
}
