/*
 * Rejection carrying a PaymentReceiptV2Error; its message is the reason's name.
 */
package com.alnemex.android.wallet

class PaymentReceiptV2Exception(val reason: PaymentReceiptV2Error) :
    IllegalArgumentException(reason.name)
