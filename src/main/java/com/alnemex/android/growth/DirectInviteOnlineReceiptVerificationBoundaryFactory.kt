/*
 * Wraps a DirectInviteClient as a receipt-verification boundary: it encodes slug and receipt into
 * a request, sends it with verifyReceipt, and maps the result to true, false or a thrown retryable
 * exception. If no request can be prepared, the answer is false and no call is made.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteCodec
import com.alnemex.android.protocol.DirectInviteOnlineReceiptVerificationBoundary

internal object DirectInviteOnlineReceiptVerificationBoundaryFactory {
    fun fromClient(client: DirectInviteClient): DirectInviteOnlineReceiptVerificationBoundary {
        return DirectInviteOnlineReceiptVerificationBoundary { slug, receipt ->
            val request = DirectInviteCodec.prepareReceiptVerify(slug, receipt)
                ?: return@DirectInviteOnlineReceiptVerificationBoundary false

            when (val result = client.verifyReceipt(request)) {
                is DirectInviteClientResult.ReadSuccess -> true
                is DirectInviteClientResult.ServiceFailure -> {
                    // Retryable service errors throw so the caller can try again later; any other
                    // service error counts as a plain rejection.
                    if (result.error.code.retryable) {
                        throw retryableOnlineReceiptFailure()
                    }
                    false
                }
                is DirectInviteClientResult.ClientFailure ->
                    when (result.reason) {
                        DirectInviteClientResult.Reason.InvalidInput -> false
                        // Only invalid input is a definite rejection; transport, ambiguous and
                        // protocol failures throw instead of returning false.
                        DirectInviteClientResult.Reason.Transport,
                        DirectInviteClientResult.Reason.MutationTransportAmbiguous,
                        DirectInviteClientResult.Reason.ProtocolViolation -> {
                            throw retryableOnlineReceiptFailure()
                        }
                    }
                // GateOff and a mutation-style success are not read results, so they are also
                // treated as retryable.
                DirectInviteClientResult.GateOff,
                is DirectInviteClientResult.MutationSuccess -> {
                    throw retryableOnlineReceiptFailure()
                }
            }
        }
    }

    private fun retryableOnlineReceiptFailure(): DirectInviteOnlineReceiptVerificationRetryableException =
        DirectInviteOnlineReceiptVerificationRetryableException()
}
