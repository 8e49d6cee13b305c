/*
 * Holds the fields for a special timeline entry as a data class visible only inside this file.
 */
package com.alnemex.android.db

/**
 * Only kind is required; handshake and payment fields default to null, except paymentInvalid,
 * which defaults to false.
 */
private data class TimelineSpecialSemantics(
    val kind: String,
    val handshakeIsResponse: Boolean? = null,
    val handshakeAlias: String? = null,
    val paymentAmountText: String? = null,
    val paymentAmountSompi: Long? = null,
    val paymentNote: String? = null,
    val paymentRecipientAddress: String? = null,
    val paymentExpiresAtMillis: Long? = null,
    val paymentTransactionId: String? = null,
    val paymentInvalid: Boolean = false,
)
