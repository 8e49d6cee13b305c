/*
 * Payment request directions, each paired with its lower-case wireValue string.
 */
package com.alnemex.android.wallet

enum class PaymentRequestDirection(val wireValue: String) {
    Inbound("inbound"),
    Outbound("outbound"),
}
