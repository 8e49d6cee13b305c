package com.alnemex.android.wallet.ledger

import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reads occurredAtMillis; a receiver that is not a PaymentLedgerEvent throws ClassCastException.
 */
object FetchAcceptedOccurredAtMillis: PropertyReference1Impl(PaymentLedgerEvent::class.java, "occurredAtMillis", "getOccurredAtMillis()J", 0) {
    override fun get(receiver: Any?) = (receiver as PaymentLedgerEvent).occurredAtMillis
}
