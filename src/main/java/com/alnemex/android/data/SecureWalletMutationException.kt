/*
 * A runtime exception with a fixed message, optionally wrapping a cause, that signals a failed
 * wallet store commit.
 */
package com.alnemex.android.data

class SecureWalletMutationException(cause: Throwable? = null) : RuntimeException(
    "wallet_store_commit_failed",
    cause,
)
