/*
 * Carries a failure code and uses that code's wire value as the exception message.
 */
package com.alnemex.android.wallet.kns

class WalletKnsImageProviderException(
    val failure: WalletKnsImageProviderFailureCode,
) : IllegalStateException(failure.wireValue)
