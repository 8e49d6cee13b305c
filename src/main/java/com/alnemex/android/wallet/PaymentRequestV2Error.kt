/*
 * Lists the reasons a payment request is rejected, carried in PaymentRequestV2Exception. The chat
 * adapter collapses these reasons into InvalidPayload.
 */
package com.alnemex.android.wallet

enum class PaymentRequestV2Error {
    InvalidSize,
    InvalidJson,
    UnknownField,
    MissingOrInvalidField,
    InvalidTypeOrVersion,
    NonCanonicalJson,
    InvalidRequestId,
    InvalidAmount,
    InvalidMemo,
    InvalidTimeWindow,
    CreatedTooFarInFuture,
    Expired,
    InvalidNonce,
    InvalidRecipientAddress,
    InvalidScriptHash,
    InvalidCanonicalHash,
    WrongIdentity,
    InvalidSignature,
}
