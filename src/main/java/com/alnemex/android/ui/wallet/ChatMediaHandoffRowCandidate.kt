/*
 * Groups handoff item candidates under a row key and a separate display key.
 */
package com.alnemex.android.ui.wallet

internal data class ChatMediaHandoffRowCandidate(
    val rowKey: String,
    val displayKey: String,
    val items: List<ChatMediaHandoffItemCandidate>,
)
