/*
 * Immutable post record holding author, text, optional link, timestamp and counts.
 */
package com.alnemex.android.pulse

data class PulsePost(
    val id: String,
    val author: PulseAuthor,
    val contentText: String,
    val primaryLinkUrl: String?,
    val createdAt: String,
    val replyCount: Int,
    val reactionCount: Int
)
