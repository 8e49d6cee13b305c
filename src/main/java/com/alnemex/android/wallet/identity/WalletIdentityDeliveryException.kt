/*
 * Carries one delivery failure code and uses its wire value as the exception message.
 */
package com.alnemex.android.wallet.identity

internal class WalletIdentityDeliveryException(
    val failure: WalletIdentityDeliveryFailure,
) : IllegalStateException(failure.wireValue)
