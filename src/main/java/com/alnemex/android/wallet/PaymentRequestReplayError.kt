/*
 * Failure reasons carried by PaymentRequestReplayException, one for each distinct rejection case.
 */
package com.alnemex.android.wallet

enum class PaymentRequestReplayError {
    InvalidScope,
    InvalidTransaction,
    RequestConflict,
    NonceReplay,
    UnknownRequest,
    PaymentAlreadyReserved,
    AlreadyPaid,
    ReceiptConflict,
}
