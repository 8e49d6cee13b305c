/*
 * State error carrying a PaymentRequestReplayError; its message is the reason's name.
 */
package com.alnemex.android.wallet

class PaymentRequestReplayException(val reason: PaymentRequestReplayError) :
    IllegalStateException(reason.name)
