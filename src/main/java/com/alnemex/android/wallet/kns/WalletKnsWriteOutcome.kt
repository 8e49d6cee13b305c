package com.alnemex.android.wallet.kns

/**
 * A primary-domain update carries no transaction ids, while commit-reveal writes carry two.
 */
sealed interface WalletKnsWriteOutcome {
    data object PrimaryDomainUpdated : WalletKnsWriteOutcome

    data class CommitReveal(
        val commitTransactionId: String,
        val revealTransactionId: String,
    ) : WalletKnsWriteOutcome

    /** The commit is accepted and the reveal is still to be sent; it resumes from the recovery handle. */
    data class PendingReveal(
        val recoveryHandle: String,
        val acceptedCommitTransactionId: String,
    ) : WalletKnsWriteOutcome
}
