/*
 * Categories of broadcast failure, from transport errors to unverified acceptance.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsBroadcastFailureReason {
    Transport,
    MalformedResponse,
    TransactionMismatch,
    AcceptanceUnverified,
}
