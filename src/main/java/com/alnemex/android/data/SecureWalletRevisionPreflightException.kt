/*
 * A runtime exception with a fixed message, optionally wrapping a cause, that signals a failed
 * wallet revision preflight.
 */
package com.alnemex.android.data

class SecureWalletRevisionPreflightException(cause: Throwable? = null) : RuntimeException(
    "wallet_revision_preflight_failed",
    cause,
)
