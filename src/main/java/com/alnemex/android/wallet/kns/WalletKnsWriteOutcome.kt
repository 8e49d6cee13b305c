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
}
