/*
 * Illegal-state exception that carries a continuity failure and uses its wire string as the
 * message.
 */
package com.alnemex.android.wallet.identity

internal class WalletIdentityContinuityException(
    val failure: WalletIdentityContinuityFailure,
) : IllegalStateException(failure.wireValue)
