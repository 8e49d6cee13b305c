/*
 * Carries one reaction change for a post, exposing a trimmed post id and emoji.
 */
package com.alnemex.android.pulse

data class PulseV2ReactionMutation(
  val postId: String,
  val emoji: String,
  val isSelected: Boolean,
) {
  val stablePostId: String = postId.trim()
  val stableEmoji: String = emoji.trim()
}
