/*
 * Enumerates the reasons a safe send can fail. Each reason is paired with a fixed lowercase
 * snake_case string, which WalletSafeSendException uses as its exception message.
 */
package com.alnemex.android.wallet.send

enum class WalletSafeSendFailureCode(
    val wireValue: String,
) {
    InvalidInput("invalid_input"),
    WrongNetwork("wrong_network"),
    UnsupportedAddress("unsupported_address"),
    InvalidScript("invalid_script"),
    PaymentRequestUnavailable("payment_request_unavailable"),
    InvalidPaymentRequest("invalid_payment_request"),
    PaymentRequestExpiresSoon("payment_request_expires_soon"),
    AmountMismatch("amount_mismatch"),
    InvalidAllowlist("invalid_allowlist"),
    RecipientNotAllowed("recipient_not_allowed"),
    AllowlistAmountExceeded("allowlist_amount_exceeded"),
    AdmissionMismatch("admission_mismatch"),
    PreparedTransactionMismatch("prepared_transaction_mismatch"),
    /**
     * failureSource gives its own text to only this entry, AuthenticationUnavailable,
     * AuthenticationDenied and AuthorizationReplay. Every other entry falls through to the Changed
     * message.
     */
    ConfirmationExpired("confirmation_expired"),
    AuthenticationUnavailable("authentication_unavailable"),
    AuthenticationDenied("authentication_denied"),
    AuthorizationMismatch("authorization_mismatch"),
    AuthorizationReplay("authorization_replay"),
    AuthorizationCapacity("authorization_capacity"),
}
