/*
 * An IllegalStateException that carries a failure kind and uses its wire value as the message.
 */
package com.alnemex.android.wallet.kns

class WalletKnsOperationException(
    val failure: WalletKnsOperationFailure
) : IllegalStateException(failure.wireValue)
