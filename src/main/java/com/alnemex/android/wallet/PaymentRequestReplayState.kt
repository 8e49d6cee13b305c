/*
 * Lifecycle states of an admitted payment request, each stored as its wireValue string.
 */
package com.alnemex.android.wallet

enum class PaymentRequestReplayState(
    val wireValue: String
) {
    Accepted("accepted"),
    PaymentReserved("payment_reserved"),
    Paid("paid");

}
