package com.alnemex.android.pulse

import java.util.Locale

/**
 * Derived fields are computed once in the constructor from the raw values, so copy() recomputes
 * them for the copied post.
 */
data class PulseV2Post(
    val id: String,
    val author: PulseV2Author,
    val contentText: String,
    val attachments: List<PulseV2Attachment> = emptyList(),
    val replyToPostId: String? = null,
    val primaryLinkUrl: String? = null,
    val linkPreview: PulseV2LinkPreview? = null,
    val createdAtMillis: Long,
    val expiresAtMillis: Long? = null,
    val replyCount: Int = 0,
    val reactionCount: Int = 0,
    val reactions: List<PulseV2Reaction> = emptyList(),
    val visibilityState: String = "visible",
    val moderationState: String = "none",
    val revisionToken: String? = null,
) {
    val stableId: String = id.trim()
    val normalizedContentText: String = contentText.trim()
    /**
     * Sorts by sortIndex, with normalizedId breaking ties, so attachments with equal indices keep
     * a fixed order whatever the input order.
     */
    val orderedAttachments: List<PulseV2Attachment> =
        attachments.sortedWith(compareBy<PulseV2Attachment>({ it.sortIndex }, { it.normalizedId }))
    val safeReplyToPostId: String? = replyToPostId.trimOrNull()
    val safePrimaryLinkUrl: String? = primaryLinkUrl.trimOrNull()
    /**
     * Negative counts clamp to zero, so -3 becomes 0.
     */
    val safeReplyCount: Int = replyCount.coerceAtLeast(0)
    val safeReactionCount: Int = reactionCount.coerceAtLeast(0)
    val normalizedReactions: List<PulseV2Reaction> = PulseV2ReactionState.normalizedReactions(reactions)
    val safeRevisionToken: String? = revisionToken.trimOrNull()

    val isVisibleInPrimaryFeed: Boolean
        get() {
            // " Hidden " also hides the post, and any other state, including an empty one, counts
            // as visible.
            return when (visibilityState.trim().lowercase(Locale.US)) {
                "hidden", "deleted", "removed" -> false
                else -> true
            }
        }

    fun isExpired(nowMillis: Long): Boolean {
        // Expiry is inclusive, so a post expiring at 1000 is expired when nowMillis is 1000, and a
        // null expiry never expires.
        return expiresAtMillis != null && expiresAtMillis <= nowMillis
    }

    fun matchesAuthorAddress(address: String): Boolean {
        // Only the argument is trimmed and lowercased, while author.normalizedAddress is compared
        // as it is.
        return author.normalizedAddress == address.trim().lowercase(Locale.US)
    }
}
