/*
 * Builds the Opened result and stamps the plaintext with the ingress-open provenance constant.
 * isWalletProduced compares against that same constant by identity, and the plaintext's
 * constructor copies the given bytes.
 */
package com.alnemex.android.growth

internal object DirectInviteRecoveryV3InitialIngressOpenResultFactory {
    fun opened(alias: String, exactPlaintextBytes: ByteArray): DirectInviteRecoveryV3InitialIngressOpenResult.Opened =
        DirectInviteRecoveryV3InitialIngressOpenResult.Opened(
            DirectInviteRecoveryV3InitialIngressPlaintext(
                alias = alias,
                exactPlaintextBytes = exactPlaintextBytes,
                provenance = DIRECT_INVITE_D5_INITIAL_INGRESS_OPEN_PROVENANCE,
            ),
        )
}
