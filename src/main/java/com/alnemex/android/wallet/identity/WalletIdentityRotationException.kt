/*
 * Carries a rotation failure, using its wire value as the message.
 */
package com.alnemex.android.wallet.identity

class WalletIdentityRotationException(
    val failure: WalletIdentityRotationFailure
) : IllegalStateException(failure.wireValue)
