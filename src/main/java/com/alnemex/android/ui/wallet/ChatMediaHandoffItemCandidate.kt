/*
 * Holds a handoff candidate's final row key, signature and creation time.
 */
package com.alnemex.android.ui.wallet

internal data class ChatMediaHandoffItemCandidate(
    val finalRowKey: String,
    val signature: String,
    val createdAtMillis: Long,
)
