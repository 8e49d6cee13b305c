/*
 * Carries a media failure and uses its wire value as the exception message.
 */
package com.alnemex.android.wallet.kns

class WalletKnsMediaException(
    val failure: WalletKnsMediaFailure,
) : IllegalStateException(failure.wireValue)
