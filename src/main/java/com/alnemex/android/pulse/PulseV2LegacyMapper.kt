/*
 * Converts legacy feed, detail and reaction models into V2 models, with mapPost as the shared
 * step. Feed items are mapped without reactions or a reply link. A detail page attaches reactions
 * to the root post only and sets each reply's replyToPostId to the root post's id.
 */
package com.alnemex.android.pulse

object PulseV2LegacyMapper {
    fun mapFeedPage(page: PulseFeedPage): PulseV2FeedPage =
        PulseV2FeedPage(
            items = page.items.map(::mapPost),
            nextCursor = page.nextCursor,
            serverTimeMillis = page.serverTime?.toEpochMillisOrNull(),
            feedRevision = page.feedRevision,
        )

    fun mapPostDetail(detail: PulsePostDetail): PulseV2PostDetailPage {
        val post = mapPost(detail.post, reactions = detail.reactions.map(::mapReaction))
        return PulseV2PostDetailPage(
            post = post,
            replies = detail.replies.map { reply -> mapPost(reply, replyToPostId = detail.post.id) },
            serverTimeMillis = detail.serverTime?.toEpochMillisOrNull(),
        )
    }

    /**
     * Attachments are always empty, visibility and moderation get fixed defaults, and an
     * unparseable createdAt becomes 0L.
     */
    fun mapPost(
        post: PulsePost,
        replyToPostId: String? = null,
        reactions: List<PulseV2Reaction> = emptyList(),
    ): PulseV2Post =
        PulseV2Post(
            id = post.id,
            author = PulseV2Author(
                address = post.author.address,
                displayName = post.author.displayName,
            ),
            contentText = post.contentText,
            attachments = emptyList(),
            replyToPostId = replyToPostId,
            primaryLinkUrl = post.primaryLinkUrl,
            createdAtMillis = post.createdAt.toEpochMillisOrNull() ?: 0L,
            replyCount = post.replyCount,
            reactionCount = post.reactionCount,
            reactions = reactions,
            visibilityState = "visible",
            moderationState = "none",
        )

    fun mapReaction(reaction: PulseReaction): PulseV2Reaction =
        PulseV2Reaction(
            emoji = reaction.emoji,
            count = reaction.count,
            includesCurrentUser = reaction.includesCurrentUser,
        )
}
