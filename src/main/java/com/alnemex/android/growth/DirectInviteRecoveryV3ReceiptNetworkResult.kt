/*
 * Defines the possible outcomes of the receipt network step. GateOff, Rejected and Retryable are
 * stateless singletons. Verified carries the response bytes, their hash, the request hash and an
 * online timestamp, and it can be checked against a projection.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3ReceiptNetworkResult {
    data object GateOff : DirectInviteRecoveryV3ReceiptNetworkResult
    data object Rejected : DirectInviteRecoveryV3ReceiptNetworkResult
    data object Retryable : DirectInviteRecoveryV3ReceiptNetworkResult
    /**
     * isAuthenticatedFor recomputes the hash over the stored copy, so exactResponseSha256 must
     * equal DirectInviteRecoveryV3CompletionHashes.sha256 of the bytes passed in. A timestamp of 0
     * or below fails.
     */
    class Verified(
        exactResponseBytes: ByteArray,
        val observedOnlineAtMillis: Long,
        val exactRequestSha256: String,
        val exactResponseSha256: String,
        private val provenance: Any,
    ) : DirectInviteRecoveryV3ReceiptNetworkResult {
        private val frozenResponse = exactResponseBytes.copyOf()
        /**
         * Returns a new copy on each call, so callers cannot change frozenResponse.
         */
        fun exactResponseBytes(): ByteArray = frozenResponse.copyOf()

        // Requires a factory-made projection, the network provenance token and matching request/response hashes.
        fun isAuthenticatedFor(source: DirectInviteRecoveryV3ReceiptNetworkProjection): Boolean =
            source.isFactoryProduced() &&
                provenance === DIRECT_INVITE_D6_RECEIPT_NETWORK_PROVENANCE &&
                exactRequestSha256 == source.exactRequestSha256 &&
                exactResponseSha256 == DirectInviteRecoveryV3CompletionHashes.sha256(frozenResponse) &&
                observedOnlineAtMillis > 0L
    }
}
