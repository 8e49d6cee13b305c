/*
 * Bundles three integer counts into one read-only value compared by content.
 */
package com.alnemex.android.chat

data class ContextualChatSyncResult(
    val fetched: Int,
    val inserted: Int,
    val observedAliases: Int
)
