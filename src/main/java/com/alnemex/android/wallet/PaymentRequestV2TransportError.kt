/*
 * Reasons a payment request link is refused or cannot be decoded.
 */
package com.alnemex.android.wallet

enum class PaymentRequestV2TransportError {
    Disabled,
    InvalidPayload,
    InvalidLink,
}
