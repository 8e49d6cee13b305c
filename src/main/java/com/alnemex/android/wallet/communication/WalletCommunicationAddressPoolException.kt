/*
 * Wraps a pool failure as an exception whose message is its wire value.
 */
package com.alnemex.android.wallet.communication

class WalletCommunicationAddressPoolException internal constructor(
    val failure: WalletCommunicationAddressPoolFailure,
) : IllegalStateException(failure.wireValue)
