/*
 * Carries a transport error reason, using its enum name as the message.
 */
package com.alnemex.android.wallet

class PaymentRequestV2TransportException(val reason: PaymentRequestV2TransportError) : IllegalArgumentException(reason.name)
