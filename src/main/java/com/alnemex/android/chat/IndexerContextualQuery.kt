/*
 * Pairs a sender address with an alias in one immutable value.
 */
package com.alnemex.android.chat

data class IndexerContextualQuery(
    val senderAddress: String,
    val alias: String
)
