/*
 * Groups the chat sync inputs into one value, so data-class equality changes whenever any field
 * changes.
 */
package com.alnemex.android.ui.wallet

internal data class AlneMexChatSyncEffectKey(
    val walletAddress: String?,
    val selectedConversationId: String?,
    val selectedConversationPeerAddress: String?,
    val contactPeerAddresses: List<String>,
    val addressOnlyPeerAddresses: Set<String>
)
