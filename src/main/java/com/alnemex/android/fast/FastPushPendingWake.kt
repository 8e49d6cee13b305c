/*
 * Immutable record of one pending wake, as returned by pendingWakes, with creation and expiry
 * times in milliseconds.
 */
package com.alnemex.android.fast

/**
 * receiptState, envelopeRef and inlineEnvelope default to null, so callers may omit them; every
 * other field is required.
 */
data class FastPushPendingWake(
    val type: String,
    val fastMessageId: String,
    val fromWallet: String,
    val toWallet: String,
    val routeAlias: String,
    val payloadKind: String,
    val transportMode: String,
    val deliveryKind: String,
    val receiptState: String? = null,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val envelopeRef: String? = null,
    val inlineEnvelope: String? = null,
)
