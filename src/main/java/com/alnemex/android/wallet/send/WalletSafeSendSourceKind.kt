/*
 * Names the two recipient sources, each with a fixed wireValue string.
 */
package com.alnemex.android.wallet.send

enum class WalletSafeSendSourceKind(val wireValue: String) {
    DirectAddress("direct_address"),
    SignedPaymentRequest("signed_payment_request"),
}
