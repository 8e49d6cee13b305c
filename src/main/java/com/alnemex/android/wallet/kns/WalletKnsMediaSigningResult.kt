/*
 * Holds one signing outcome: message hash, route, identity sequence, signed message and hex
 * signature, compared by value.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

data class WalletKnsMediaSigningResult(
    val descriptorSha256: String,
    val route: WalletAddressRoute,
    val identitySequence: Long,
    val signingMessage: String,
    val signatureHex: String,
)
