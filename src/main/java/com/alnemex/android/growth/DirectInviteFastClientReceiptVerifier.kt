/*
 * Checks a fast claim receipt through the direct-invite client and folds each client result into
 * one of three verdicts: verified, retryable or rejected. The request is prepared first and then
 * sent on the IO dispatcher. Only a read success verifies, and every other outcome ends as
 * retryable or rejected.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteClaimReceiptV1
import com.alnemex.android.protocol.DirectInviteCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DirectInviteFastClientReceiptVerifier(
    private val client: DirectInviteClient,
) : DirectInviteFastReceiptVerifier {
    override suspend fun verify(
        slug: String,
        receipt: DirectInviteClaimReceiptV1,
    ): DirectInviteFastReceiptVerificationResult {
        // A receipt that the codec cannot turn into a request is rejected without any network
        // call.
        val request = DirectInviteCodec.prepareReceiptVerify(slug, receipt)
            ?: return DirectInviteFastReceiptVerificationResult.Rejected
        return when (val result = withContext(Dispatchers.IO) { client.verifyReceipt(request) }) {
            is DirectInviteClientResult.ReadSuccess -> {
                DirectInviteFastReceiptVerificationResult.Verified
            }
            is DirectInviteClientResult.ServiceFailure -> {
                // The error code decides the verdict: retryable codes let the caller try again,
                // and all other codes reject.
                if (result.error.code.retryable) {
                    DirectInviteFastReceiptVerificationResult.Retryable
                } else {
                    DirectInviteFastReceiptVerificationResult.Rejected
                }
            }
            is DirectInviteClientResult.ClientFailure -> when (result.reason) {
                DirectInviteClientResult.Reason.InvalidInput,
                DirectInviteClientResult.Reason.ProtocolViolation,
                -> DirectInviteFastReceiptVerificationResult.Rejected
                DirectInviteClientResult.Reason.Transport,
                DirectInviteClientResult.Reason.MutationTransportAmbiguous,
                -> DirectInviteFastReceiptVerificationResult.Retryable
            }
            // A closed gate is treated as retryable rather than rejected.
            DirectInviteClientResult.GateOff -> {
                DirectInviteFastReceiptVerificationResult.Retryable
            }
            is DirectInviteClientResult.MutationSuccess -> {
                DirectInviteFastReceiptVerificationResult.Rejected
            }
        }
    }
}
