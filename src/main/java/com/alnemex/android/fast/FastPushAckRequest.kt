/*
 * Fields for acknowledging a pushed message; deliveryKind and receiptState default to null.
 */
package com.alnemex.android.fast

data class FastPushAckRequest(
    val wallet: String,
    val routeAlias: String,
    val fastMessageId: String,
    val deliveryKind: String? = null,
    val receiptState: String? = null
)
