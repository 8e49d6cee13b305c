/*
 * Bundles a signed commit and reveal transaction pair with the intent hash, route, identity
 * sequence and reveal target. Because the constructor is private, instances come only from the
 * companion. locallyAttested builds one only when the caller passes the
 * WalletKnsCommitRevealLocalAttestationSeal object itself, and stores it as the seal.
 * trustedTesting never builds a result and goes straight to fail. hasAcceptedLocalAttestation
 * later checks the stored seal by reference.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import com.alnemex.android.wallet.WalletAddressRoute

class WalletKnsCommitRevealSigningResult private constructor(
    override val intentSha256: String,
    override val route: WalletAddressRoute,
    override val identitySequence: Long,
    val revealTargetAddress: String,
    val signedCommit: NativeSignedContextualMessageTransaction,
    val signedReveal: NativeSignedContextualMessageTransaction,
    private val attestationSeal: Any,
) : WalletKnsSigningResult {
    /**
     * Reference comparison, so no object other than the singleton passes.
     */
    internal fun hasAcceptedLocalAttestation(): Boolean =
        attestationSeal === WalletKnsCommitRevealLocalAttestationSeal

    companion object {
        fun locallyAttested(
            issuer: Any,
            intentSha256: String,
            route: WalletAddressRoute,
            identitySequence: Long,
            revealTargetAddress: String,
            signedCommit: NativeSignedContextualMessageTransaction,
            signedReveal: NativeSignedContextualMessageTransaction,
        ): WalletKnsCommitRevealSigningResult {
            // Any other issuer object stops construction here through fail with
            // TransactionMismatch.
            if (issuer !== WalletKnsCommitRevealLocalAttestationSeal) {
                fail(WalletKnsOperationFailure.TransactionMismatch)
            }
            return WalletKnsCommitRevealSigningResult(
                intentSha256 = intentSha256,
                route = route,
                identitySequence = identitySequence,
                revealTargetAddress = revealTargetAddress,
                signedCommit = signedCommit,
                signedReveal = signedReveal,
                attestationSeal = issuer,
            )
        }

        fun trustedTesting(
            intentSha256: String,
            route: WalletAddressRoute,
            identitySequence: Long,
            revealTargetAddress: String,
            signedCommit: NativeSignedContextualMessageTransaction,
            signedReveal: NativeSignedContextualMessageTransaction,
        ): WalletKnsCommitRevealSigningResult =
            fail(WalletKnsOperationFailure.TransactionMismatch)
    }

    /**
     * Keeps transaction contents and hashes out of logs and string output.
     */
    override fun toString(): String = "WalletKnsCommitRevealSigningResult(value=[redacted])"
}
