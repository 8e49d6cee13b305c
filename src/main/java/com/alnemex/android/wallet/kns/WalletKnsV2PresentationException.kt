/*
 * Wraps a failure reason and uses the name of its enum constant as the message.
 */
package com.alnemex.android.wallet.kns

class WalletKnsV2PresentationException(
    val failure: WalletKnsV2PresentationFailure,
) : IllegalArgumentException(failure.name)
