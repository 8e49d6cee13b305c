/*
 * Captures the stored wallet's owner address together with a decryptor bound to it, so later
 * invite bootstrap steps work from one wallet view. The plain factory needs only a logged-in
 * wallet with a canonical address. The committed-receipt factory first checks the runtime gate,
 * the permit's durable authentication and authority, the repository's current handle, the login
 * state and the binding hash, then requires the stored address to equal both the permit's owner
 * and the identity's address. Only snapshots from that second path hold a permit and handle, so
 * only they can pass authorizesCommittedReceipt.
 */
package com.alnemex.android.protocol

import com.alnemex.android.growth.DirectInviteRecoveryV3CompletionVaultPort
import com.alnemex.android.growth.DirectInviteRecoveryV3ReceiptCommittedPermit
import com.alnemex.android.growth.DirectInviteRecoveryV3RuntimeGateProvider
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletGuardIdentity
import com.alnemex.android.wallet.WalletRepository

internal class DirectInviteOwnerWalletSnapshot private constructor(
    val localOwnerAddress: String,
    private val decryptExactCiphertext: DirectInviteBootstrapCiphertextDecryptor,
    private val committedReceiptPermit: DirectInviteRecoveryV3ReceiptCommittedPermit? = null,
    private val committedExpectedHandle: ActiveWalletGuardHandle? = null,
) {
    /**
     * Hands the decryptor a copy, so the caller's array is never shared with it.
     */
    internal fun decrypt(ciphertext: ByteArray): ByteArray? = decryptExactCiphertext.decrypt(ciphertext.copyOf())

    // Only a snapshot built for this exact permit and handle may authorize the receipt.
    internal fun authorizesCommittedReceipt(
        expectedHandle: ActiveWalletGuardHandle,
        permit: DirectInviteRecoveryV3ReceiptCommittedPermit,
        claimantAddress: String,
        slug: String,
        receiptBindingHash: String,
        ciphertextSha256: String,
        ownerHandoffSha256: String,
    ): Boolean = committedReceiptPermit === permit &&
        committedExpectedHandle == expectedHandle &&
        DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim &&
        permit.authorizesBootstrap(
            expectedHandle,
            localOwnerAddress,
            claimantAddress,
            slug,
            receiptBindingHash,
            ciphertextSha256,
            ownerHandoffSha256,
        )

    companion object {
        // Returns null when the wallet is logged out, nothing is stored, or the address is not
        // canonical. The result holds no permit, so its authorizesCommittedReceipt is always
        // false.
        fun fromWalletRepository(walletRepository: WalletRepository): DirectInviteOwnerWalletSnapshot? {
            if (walletRepository.isWalletLoggedOut()) return null
            val wallet = walletRepository.loadStoredWallet()
            // A non-canonical address is not normalized; takeIf turns it into null and the method
            // returns null.
            val address = wallet?.address?.takeIf(::bootstrapCanonicalOwnerAddress) ?: return null
            return DirectInviteOwnerWalletSnapshot(
                localOwnerAddress = address,
                decryptExactCiphertext =
                    WalletRepositoryDirectInviteBootstrapDecryptor(walletRepository, address),
            )
        }

        internal fun fromWalletRepositoryAfterDurableReceipt(
            walletRepository: WalletRepository,
            vault: DirectInviteRecoveryV3CompletionVaultPort,
            expectedHandle: ActiveWalletGuardHandle,
            walletIdentity: WalletGuardIdentity,
            permit: DirectInviteRecoveryV3ReceiptCommittedPermit,
            beforeNativeDecryptForTesting: () -> Unit = {},
        ): DirectInviteOwnerWalletSnapshot? {
            // All of these are checked before the wallet is loaded, and any one failing means no
            // snapshot.
            if (!DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim ||
                !permit.isDurablyAuthenticated ||
                !permit.authority.matches(expectedHandle) ||
                walletRepository.directInviteRecoveryV3CurrentHandle() != expectedHandle ||
                walletRepository.isWalletLoggedOut() ||
                walletIdentity.walletBindingHash != expectedHandle.walletBindingHash
            ) return null
            val wallet = walletRepository.loadStoredWallet()
            val address = wallet?.address?.takeIf(::bootstrapCanonicalOwnerAddress) ?: return null
            // A stored wallet other than the one named by both the permit and the identity yields
            // null.
            if (address != permit.ownerWalletAddress || walletIdentity.address != address) return null
            // authorizesCommittedReceipt compares the stored permit by reference, so it accepts
            // only this exact permit object and refuses an equal but different one.
            return DirectInviteOwnerWalletSnapshot(
                localOwnerAddress = address,
                decryptExactCiphertext = WalletRepositoryCommittedReceiptBootstrapDecryptor(
                    walletRepository = walletRepository,
                    vault = vault,
                    walletIdentity = walletIdentity,
                    expectedOwnerAddress = address,
                    expectedHandle = expectedHandle,
                    permit = permit,
                    beforeNativeDecryptForTesting = beforeNativeDecryptForTesting,
                ),
                committedReceiptPermit = permit,
                committedExpectedHandle = expectedHandle,
            )
        }

        // Skips every repository and permit check but still throws IllegalArgumentException for a
        // non-canonical address; with no permit, it never authorizes a committed receipt.
        internal fun forContractTest(
            localOwnerAddress: String,
            decryptExactCiphertext: DirectInviteBootstrapCiphertextDecryptor,
        ): DirectInviteOwnerWalletSnapshot {
            require(bootstrapCanonicalOwnerAddress(localOwnerAddress))
            return DirectInviteOwnerWalletSnapshot(localOwnerAddress, decryptExactCiphertext)
        }
    }
}
