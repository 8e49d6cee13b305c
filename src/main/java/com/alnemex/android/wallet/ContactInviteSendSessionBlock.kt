/*
 * Runs an operation inside a lease on the active wallet, but only while that wallet still matches
 * the expected one. invoke normalizes the expected address and checks the active stored wallet
 * against the expected summary. It then gets a guard handle and a lease through the repository and
 * checks the session and the active wallet again before passing the session to the operation. The
 * lease is closed when the block exits.
 */
package com.alnemex.android.wallet

import com.alnemex.android.data.StoredWallet

internal class ContactInviteSendSessionBlock(
    private val expectedWallet: WalletSummary,
    private val repository: WalletRepository,
    private val operation: suspend (ContactInviteSendSession) -> Any?,
) {
    suspend operator fun invoke(): Any? {
        // Trimmed and lowercased, so " ABC " becomes "abc". A blank address fails before the
        // repository is touched.
        val expectedAddress = expectedWallet.address.trim().lowercase()
        if (expectedAddress.isEmpty()) {
            throw IllegalArgumentException("Expected contact-invite wallet is missing.")
        }
        val storedWallet: StoredWallet = repository.activeStoredWallet()
            ?: throw WalletGuardLifecycleException(WalletGuardRejection.NoActiveAuthority)
        val activeSummary = repository.toSummary(storedWallet)
        if (!ContactInviteSendSessionPolicy.matchesExpected(activeSummary, expectedWallet)) {
            throw WalletGuardLifecycleException(WalletGuardRejection.StaleHandle)
        }

        val handle = repository.requireAllowed(
            repository.walletGuardRuntime.ensureExistingWallet(storedWallet),
        )
        val lease = repository.requireAllowed(
            repository.walletGuardRuntime.authority.acquireLease(handle),
        )
        // use closes the lease whether the operation returns or throws.
        lease.use {
            val session = ContactInviteSendSession(
                walletAddress = expectedAddress,
                lease = lease,
                authority = repository.walletGuardRuntime.authority,
            )
            if (!session.isCurrent) {
                throw WalletGuardLifecycleException(WalletGuardRejection.StaleHandle)
            }
            // Checked again after the lease is taken, so a wallet switch between the first check
            // and lease acquisition is rejected as StaleHandle.
            val currentSummary = repository.activeStoredWallet()?.let(repository::toSummary)
            if (!ContactInviteSendSessionPolicy.matchesExpected(currentSummary, expectedWallet)) {
                throw WalletGuardLifecycleException(WalletGuardRejection.StaleHandle)
            }
            return operation(session)
        }
    }
}
