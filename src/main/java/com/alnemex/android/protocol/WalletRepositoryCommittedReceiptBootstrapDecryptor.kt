/*
 * Decrypts a direct-invite recovery bootstrap ciphertext only while a receipt-committed permit
 * still belongs to the active wallet, and returns null on any refusal. decrypt checks the input
 * size and the repository-side ownership test first. It then builds a decrypt request and a native
 * decrypt operation and hands both to the vault, which reports an outcome; only a Decrypted
 * outcome yields bytes. The ownership test reads the runtime gate, the permit and the repository
 * afresh on each call, so a logout or wallet switch after construction makes later calls return
 * null.
 */
package com.alnemex.android.protocol

import com.alnemex.android.growth.DirectInviteRecoveryV3BootstrapDecryptRequest
import com.alnemex.android.growth.DirectInviteRecoveryV3CompletionVaultPort
import com.alnemex.android.growth.DirectInviteRecoveryV3ReceiptCommittedPermit
import com.alnemex.android.growth.DirectInviteRecoveryV3RuntimeGateProvider
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardIdentity
import com.alnemex.android.wallet.WalletRepository

internal class WalletRepositoryCommittedReceiptBootstrapDecryptor(
    private val walletRepository: WalletRepository,
    private val vault: DirectInviteRecoveryV3CompletionVaultPort,
    private val walletIdentity: WalletGuardIdentity,
    private val expectedOwnerAddress: String,
    private val expectedHandle: ActiveWalletGuardHandle,
    private val permit: DirectInviteRecoveryV3ReceiptCommittedPermit,
    private val beforeNativeDecryptForTesting: () -> Unit,
) : DirectInviteBootstrapCiphertextDecryptor {
    override fun decrypt(ciphertext: ByteArray): ByteArray? {
        // Empty input or input over 8192 bytes is refused before any repository or vault work; for
        // example, 8193 bytes returns null at once.
        if (ciphertext.isEmpty() || ciphertext.size > 8192) return null
        if (!repositoryStillOwnsPermitWithoutVault()) return null
        // Request creation may reject these inputs with null, which ends the call with null before
        // any operation is built.
        val request = DirectInviteRecoveryV3BootstrapDecryptRequest.create(
            expectedHandle = expectedHandle,
            walletIdentity = walletIdentity,
            permit = permit,
            ciphertext = ciphertext,
        ) ?: return null
        // The operation carries the repository, owner address and handle, plus the test hook, into
        // the vault, which decides when the native decrypt runs.
        val nativeOperation = DirectInviteRecoveryV3CommittedBootstrapDecryptOperation.create(
            walletRepository = walletRepository,
            expectedOwnerAddress = expectedOwnerAddress,
            expectedHandle = expectedHandle,
            beforeNativeDecryptForTesting = beforeNativeDecryptForTesting,
        ) ?: return null
        val outcome = vault.decryptCommittedBootstrap(
            expectedHandle = expectedHandle,
            request = request,
            operation = nativeOperation,
        )
        // The when is exhaustive over the outcome type, so a new outcome case has to be placed
        // here; every case except Decrypted maps to null.
        return when (outcome) {
            is com.alnemex.android.growth.DirectInviteRecoveryV3BootstrapDecryptOutcome.Decrypted -> outcome.plaintext()
            com.alnemex.android.growth.DirectInviteRecoveryV3BootstrapDecryptOutcome.Conflict,
            com.alnemex.android.growth.DirectInviteRecoveryV3BootstrapDecryptOutcome.GateOff,
            com.alnemex.android.growth.DirectInviteRecoveryV3BootstrapDecryptOutcome.SessionAdoptionRequired,
            com.alnemex.android.growth.DirectInviteRecoveryV3BootstrapDecryptOutcome.GuardRejected,
            com.alnemex.android.growth.DirectInviteRecoveryV3BootstrapDecryptOutcome.SecurityLocked,
            -> null
        }
    }

    /**
     * All nine conditions must hold, and they are checked in order with short-circuiting, so the
     * runtime gate is read first and the stored wallet is loaded only if the earlier checks pass.
     */
    private fun repositoryStillOwnsPermitWithoutVault(): Boolean = DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim &&
        permit.isDurablyAuthenticated &&
        permit.authority.matches(expectedHandle) &&
        walletRepository.directInviteRecoveryV3CurrentHandle() == expectedHandle &&
        !walletRepository.isWalletLoggedOut() &&
        walletRepository.loadStoredWallet()?.address == expectedOwnerAddress &&
        walletIdentity.address == expectedOwnerAddress &&
        walletIdentity.walletBindingHash == expectedHandle.walletBindingHash &&
        permit.ownerWalletAddress == expectedOwnerAddress
}
