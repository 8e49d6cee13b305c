/*
 * Adapts the direct-invite client to the receipt network port. verifyExact runs on the IO
 * dispatcher, checks the projection, makes one exact verification call and maps each client result
 * to Verified, Retryable, Rejected or GateOff. Only an authenticated read success produces
 * Verified.
 */
package com.alnemex.android.growth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DirectInviteRecoveryV3ReceiptClientAdapter(
    private val client: DirectInviteClient
) : DirectInviteRecoveryV3ReceiptNetworkPort {
    override suspend fun verifyExact(
        source: DirectInviteRecoveryV3ReceiptNetworkProjection
    ): DirectInviteRecoveryV3ReceiptNetworkResult = withContext(Dispatchers.IO) {
        // Only factory-produced projections with a recorded attempt may reach the network.
        if (!source.isFactoryProduced() || source.verificationAttemptRevision <= 0L) {
            // A projection not built by the factory, or one with a zero or negative attempt
            // revision, is rejected before any client call is made.
            return@withContext DirectInviteRecoveryV3ReceiptNetworkResult.Rejected
        }
        when (val result = client.verifyDurableReceiptExact(source)) {
            is DirectInviteClientResult.ReadSuccess -> {
                // A read that succeeded but whose client-authenticated flag is false is rejected
                // rather than retried.
                if (!result.value.isClientAuthenticated) {
                    return@withContext DirectInviteRecoveryV3ReceiptNetworkResult.Rejected
                }
                // The response hash is computed from the same bytes placed in the result, so
                // exactResponseBytes and exactResponseSha256 describe one value.
                val responseBytes = result.value.exactResponseBytes()
                DirectInviteRecoveryV3ReceiptNetworkResult.Verified(
                    exactResponseBytes = responseBytes,
                    observedOnlineAtMillis = result.value.observedOnlineAtMillis,
                    exactRequestSha256 = source.exactRequestSha256,
                    exactResponseSha256 = DirectInviteRecoveryV3CompletionHashes.sha256(responseBytes),
                    provenance = DIRECT_INVITE_D6_RECEIPT_NETWORK_PROVENANCE
                )
            }

            is DirectInviteClientResult.ServiceFailure ->
                if (result.error.code.retryable) {
                    // Whether a service failure may be retried depends only on the retryable flag
                    // of its error code.
                    DirectInviteRecoveryV3ReceiptNetworkResult.Retryable
                } else {
                    DirectInviteRecoveryV3ReceiptNetworkResult.Rejected
                }

            is DirectInviteClientResult.ClientFailure -> when (result.reason) {
                // Transport failures, including an ambiguous mutation transport, may succeed on a
                // later attempt, so they are reported as retryable.
                DirectInviteClientResult.Reason.Transport,
                DirectInviteClientResult.Reason.MutationTransportAmbiguous ->
                    DirectInviteRecoveryV3ReceiptNetworkResult.Retryable

                DirectInviteClientResult.Reason.InvalidInput,
                DirectInviteClientResult.Reason.ProtocolViolation ->
                    DirectInviteRecoveryV3ReceiptNetworkResult.Rejected
            }

            DirectInviteClientResult.GateOff ->
                DirectInviteRecoveryV3ReceiptNetworkResult.GateOff

            // A mutation result is never a valid answer to a read-only verification.
            is DirectInviteClientResult.MutationSuccess ->
                DirectInviteRecoveryV3ReceiptNetworkResult.Rejected
        }
    }
}
