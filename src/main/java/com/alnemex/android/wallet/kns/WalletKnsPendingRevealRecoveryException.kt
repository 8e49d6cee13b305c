/*
 * Carries a recovery failure and uses its wire value as the exception message.
 */
package com.alnemex.android.wallet.kns

class WalletKnsPendingRevealRecoveryException(
    val failure: WalletKnsPendingRevealRecoveryFailure,
) : IllegalStateException(failure.wireValue)
