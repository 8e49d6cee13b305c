/*
 * Sealed shape shared by signing results: an intent hash, the signing route and an identity
 * sequence.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

sealed interface WalletKnsSigningResult {
    val intentSha256: String
    val route: WalletAddressRoute
    val identitySequence: Long
}
