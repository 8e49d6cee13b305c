/*
 * Decrypts an invite bootstrap ciphertext through the wallet repository, but only while the
 * stored, logged-in wallet matches the expected owner address both before and after decrypting.
 */
package com.alnemex.android.protocol

import com.alnemex.android.wallet.WalletRepository

internal class WalletRepositoryDirectInviteBootstrapDecryptor(
    private val walletRepository: WalletRepository,
    private val expectedOwnerAddress: String,
) : DirectInviteBootstrapCiphertextDecryptor {
    override fun decrypt(ciphertext: ByteArray): ByteArray? {
        if (ciphertext.isEmpty() || ciphertext.size > 8192) return null
        if (!repositoryStillOwnsSnapshot()) return null
        // The ciphertext is passed hex-encoded and the plaintext comes back as text; after UTF-8
        // encoding, an empty result or one over 8192 bytes becomes null.
        val payload = walletRepository.decryptKasiaPayload(Hex.encode(ciphertext))?.plaintext?.toByteArray(Charsets.UTF_8)
            ?.takeIf { it.isNotEmpty() && it.size <= 8192 }
            ?: return null
        // Checking ownership again means a logout or wallet switch during decryption discards the
        // plaintext.
        return payload.takeIf { repositoryStillOwnsSnapshot() }
    }

    private fun repositoryStillOwnsSnapshot(): Boolean = !walletRepository.isWalletLoggedOut() &&
        walletRepository.loadStoredWallet()?.address == expectedOwnerAddress
}
