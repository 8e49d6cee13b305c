package com.alnemex.android.wallet.ledger

import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reads eventId; a receiver that is not a PaymentLedgerEvent throws ClassCastException.
 */
object FetchAcceptedEventId: PropertyReference1Impl(PaymentLedgerEvent::class.java, "eventId", "getEventId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?) = (receiver as PaymentLedgerEvent).eventId
}
