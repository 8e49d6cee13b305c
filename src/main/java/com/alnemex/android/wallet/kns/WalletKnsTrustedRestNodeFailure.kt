/*
 * Lists the trusted REST node failure kinds. Each kind carries a fixed lowercase string that the
 * matching exception uses as its message.
 */
package com.alnemex.android.wallet.kns

internal enum class WalletKnsTrustedRestNodeFailure(val wireValue: String) {
    InvalidEndpoint(wireValue = "invalid_endpoint"),
    InvalidRequest(wireValue = "invalid_request"),
    InvalidResponse(wireValue = "invalid_response"),
    ResponseTooLarge(wireValue = "response_too_large"),
    TransactionMismatch(wireValue = "transaction_mismatch"),
    Rejected(wireValue = "rejected"),
}
