/*
 * Carries a recovery failure; the exception message is that failure's wire value.
 */
package com.alnemex.android.wallet.identity

class WalletIdentityRecoveryException(
    val failure: WalletIdentityRecoveryFailure,
) : IllegalArgumentException(failure.wireValue)
