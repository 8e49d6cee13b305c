/*
 * Suspending yes-or-no check on whether a route and identity sequence belong to the current
 * wallet; as a fun interface it can be written as a lambda.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.WalletAddressRoute

fun interface WalletKnsRecoveryRouteValidator {
    suspend fun walletV2KnsRecoveryRouteBelongsToCurrentWallet(
        route: WalletAddressRoute,
        identitySequence: Long
    ): Boolean
}
