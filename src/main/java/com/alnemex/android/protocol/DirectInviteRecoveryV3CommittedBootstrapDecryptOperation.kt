/*
 * Wraps one wallet decryption behind a readiness check that runs at creation, before the test
 * hook, and again after it. Readiness requires the runtime gate to allow claims, the repository's
 * current handle to equal the expected one, a logged-in wallet, and a stored address equal to the
 * expected owner. Ciphertext and plaintext must each be 1 to 8192 bytes and are copied across the
 * primitive's boundary. Any exception or out-of-range result becomes null.
 */
package com.alnemex.android.protocol

import com.alnemex.android.growth.DirectInviteRecoveryV3RuntimeGateProvider
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletRepository

import java.nio.charset.StandardCharsets

internal class DirectInviteRecoveryV3CommittedBootstrapDecryptOperation private constructor(
    private val readiness: () -> Boolean,
    private val decryptPrimitive: (ByteArray) -> ByteArray?,
    private val beforeNativeDecryptForTesting: () -> Unit,
) {
    /**
     * An exception thrown by readiness counts as not ready instead of propagating.
     */
    internal fun isReady(): Boolean = runCatching(readiness).getOrDefault(false)

    internal fun decryptExactCiphertext(ciphertext: ByteArray): ByteArray? {
        // For example, an 8193-byte or empty ciphertext returns null without reaching the
        // primitive.
        if (ciphertext.isEmpty() || ciphertext.size > 8192 || !isReady()) return null
        beforeNativeDecryptForTesting()
        // Wallet state may have changed while the hook ran; check again before decrypting.
        if (!isReady()) return null
        // The primitive gets its own copy of the input, and the plaintext is copied again before
        // it is returned. An empty or over-8192-byte plaintext becomes null.
        return runCatching { decryptPrimitive(ciphertext.copyOf()) }
            .getOrNull()
            ?.takeIf { plaintext -> plaintext.isNotEmpty() && plaintext.size <= 8192 }
            ?.copyOf()
    }

    companion object {
        internal fun create(
            walletRepository: WalletRepository,
            expectedOwnerAddress: String,
            expectedHandle: ActiveWalletGuardHandle,
            beforeNativeDecryptForTesting: () -> Unit,
        ): DirectInviteRecoveryV3CommittedBootstrapDecryptOperation? {
            // Readiness compares the stored address to this value exactly, so a non-canonical one
            // is refused up front.
            if (!bootstrapCanonicalOwnerAddress(expectedOwnerAddress)) return null
            // decryptPrimitive hex-encodes the ciphertext for decryptKasiaPayload and turns the
            // returned plaintext string back into UTF-8 bytes.
            val operation = DirectInviteRecoveryV3CommittedBootstrapDecryptOperation(
                readiness = {
                    DirectInviteRecoveryV3RuntimeGateProvider.current().canClaim &&
                        walletRepository.directInviteRecoveryV3CurrentHandle() == expectedHandle &&
                        !walletRepository.isWalletLoggedOut() &&
                        walletRepository.loadStoredWallet()?.address == expectedOwnerAddress
                },
                decryptPrimitive = { ciphertext ->
                    walletRepository.decryptKasiaPayload(Hex.encode(ciphertext))
                        ?.plaintext
                        ?.toByteArray(StandardCharsets.UTF_8)
                },
                beforeNativeDecryptForTesting = beforeNativeDecryptForTesting,
            )
            // Returns null rather than an operation that is already not ready when it is created.
            return operation.takeIf(DirectInviteRecoveryV3CommittedBootstrapDecryptOperation::isReady)
        }
    }
}
