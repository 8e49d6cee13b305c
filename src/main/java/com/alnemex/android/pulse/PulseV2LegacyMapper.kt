package com.alnemex.android.pulse

object PulseV2LegacyMapper {
    fun mapFeedPage(page: PulseFeedPage): PulseV2FeedPage =
        PulseV2FeedPage(
            items = page.items.map(::mapPost),
            nextCursor = page.nextCursor,
            serverTimeEpochMillis = page.serverTime?.toEpochMillisOrNull(),
            feedRevision = page.feedRevision,
            isFromCache = false,
        )

    fun mapPostDetail(detail: PulsePostDetail): PulseV2PostDetailPage {
        val post = mapPost(detail.post, reactions = detail.reactions.map(::mapReaction))
        return PulseV2PostDetailPage(
            post = post,
            replies = detail.replies.map { reply -> mapPost(reply, replyToPostId = detail.post.id) },
            serverTimeEpochMillis = detail.serverTime?.toEpochMillisOrNull(),
        )
    }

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
            primaryUrl = post.primaryLinkUrl,
            createdAtEpochMillis = post.createdAt.toEpochMillisOrNull() ?: 0L,
            replyCount = post.replyCount,
            reactionCount = post.reactionCount,
            reactions = reactions,
            moderationState = "visible",
            reportState = "none",
            clientMutationId = null,
        )

    fun mapReaction(reaction: PulseReaction): PulseV2Reaction =
        PulseV2Reaction(
            emoji = reaction.emoji,
            count = reaction.count,
            includesCurrentUser = reaction.includesCurrentUser,
        )
}
