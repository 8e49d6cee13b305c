/*
 * Carries a manifest failure and uses its wire value as the message.
 */
package com.alnemex.android.wallet.communication

class WalletKasiaReceiveManifestException(
    val failure: WalletKasiaReceiveManifestFailure,
) : IllegalArgumentException(failure.wireValue)
