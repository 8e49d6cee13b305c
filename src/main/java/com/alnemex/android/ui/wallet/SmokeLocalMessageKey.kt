/*
 * Keys a local message by conversation id and creation time in milliseconds; equality uses both
 * fields.
 */
package com.alnemex.android.ui.wallet

internal data class SmokeLocalMessageKey(
    val conversationId: String,
    val createdAtMillis: Long
)
