/*
 * Exception carrying a runtime failure kind, with that kind's wire value as its message.
 */
package com.alnemex.android.wallet.communication

class WalletCommunicationRuntimeException(
    val failure: WalletCommunicationRuntimeFailure,
) : IllegalStateException(failure.wireValue)
