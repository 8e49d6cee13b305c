/*
 * Identifies a local message by its conversation and creation time in milliseconds.
 */
package com.alnemex.android.ui.wallet

data class LocalMessageKey(
    val conversationId: String,
    val createdAtMillis: Long,
)
