/*
 * Result of preparing an operation: either a raw signature or a commit-reveal signing result. A
 * when over it must cover both cases.
 */
package com.alnemex.android.wallet.kns

sealed interface WalletKnsPreparedOperation {
    data class RawSignature(val signed: WalletKnsRawSigningResult) : WalletKnsPreparedOperation
    data class CommitReveal(val signed: WalletKnsCommitRevealSigningResult) : WalletKnsPreparedOperation
}
