/*
 * Builds a continuity exception around the given failure for the caller to throw.
 */
package com.alnemex.android.wallet.identity

internal fun continuityFailure(value: WalletIdentityContinuityFailure): WalletIdentityContinuityException =
    WalletIdentityContinuityException(value)
