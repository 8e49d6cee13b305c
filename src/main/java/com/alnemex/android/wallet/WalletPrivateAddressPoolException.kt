/*
 * Wraps a pool failure code; the exception message is the failure's enum name.
 */
package com.alnemex.android.wallet

class WalletPrivateAddressPoolException(
    val failure: WalletPrivateAddressPoolFailure
) : IllegalStateException(failure.name)
