/*
 * Carries a PaymentRequestV2Error and uses its enum name as the exception message.
 */
package com.alnemex.android.wallet

class PaymentRequestV2Exception(val reason: PaymentRequestV2Error) : IllegalArgumentException(reason.name)
