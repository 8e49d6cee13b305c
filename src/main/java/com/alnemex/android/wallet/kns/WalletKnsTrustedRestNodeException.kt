/*
 * Wraps a trusted-node failure kind in an IOException whose message is its wire value.
 */
package com.alnemex.android.wallet.kns

import java.io.IOException

internal class WalletKnsTrustedRestNodeException(
    val failure: WalletKnsTrustedRestNodeFailure,
    cause: Throwable? = null,
) : IOException(failure.wireValue, cause)
