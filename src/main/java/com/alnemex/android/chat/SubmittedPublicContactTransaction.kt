/*
 * Pairs a transaction id with its signed native transaction and a fee multiplier in one immutable
 * value.
 */
package com.alnemex.android.chat

import com.alnemex.android.core.NativeSignedContextualMessageTransaction

internal data class SubmittedPublicContactTransaction(
    val txId: String,
    val signed: NativeSignedContextualMessageTransaction,
    val feeMultiplier: Double,
)
