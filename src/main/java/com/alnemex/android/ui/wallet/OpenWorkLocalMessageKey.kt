/*
 * Pairs a conversation id with a creation time in milliseconds as a value key.
 */
package com.alnemex.android.ui.wallet

internal data class OpenWorkLocalMessageKey(
    val conversationId: String,
    val createdAtMillis: Long,
)
