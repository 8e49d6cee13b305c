/*
 * Holds one wake request as an immutable value; only receiptState, dedupeKey, envelopeRef and
 * inlineEnvelope are nullable, each defaulting to null.
 */
package com.alnemex.android.fast

data class FastPushWakeRequest(
    val type: String,
    val fastMessageId: String,
    val fromWallet: String,
    val toWallet: String,
    val routeAlias: String,
    val payloadKind: String,
    val deliveryKind: String,
    val receiptState: String? = null,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val collapseKey: String,
    val dedupeKey: String? = null,
    val envelopeRef: String? = null,
    val inlineEnvelope: String? = null,
)
