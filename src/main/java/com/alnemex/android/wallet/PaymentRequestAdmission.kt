/*
 * The two outcomes of admitting a payment request: Accepted or Duplicate.
 */
package com.alnemex.android.wallet

enum class PaymentRequestAdmission {
    Accepted,
    Duplicate,
}
