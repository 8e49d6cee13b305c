package com.alnemex.android.wallet.kns

/**
 * Returns null instead of wrapping past Long.MAX_VALUE. The check relies on other being
 * non-negative.
 */
private fun Long.safeAdd(other: Long): Long? {
    if (this > Long.MAX_VALUE - other) return null
    return this + other
}

private fun presentationFail(
    failure: WalletKnsMediaPresentationFailure
): Nothing = throw WalletKnsMediaPresentationException(failure)
