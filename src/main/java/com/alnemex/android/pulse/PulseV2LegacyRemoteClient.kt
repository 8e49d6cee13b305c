/*
 * Adapts the older Pulse feed client to the V2 feed, post-detail and author-feed interfaces. Reads
 * pass the request's safe limit, cursor and wallet address to the legacy client and convert the
 * results through PulseV2LegacyMapper. Writes build a canonical message, sign it with the optional
 * signatureProvider, then send a payload that repeats the signed fields and adds the signature.
 * With no provider, or when it returns null, every write throws
 * PulseV2RemoteWriteUnavailableException before any request is sent.
 */
package com.alnemex.android.pulse

class PulseV2LegacyRemoteClient(
    private val legacyClient: PulseFeedClient = PulseFeedClient(),
    private val signatureProvider: ((String) -> String?)? = null,
    private val authorDisplayName: String = "AlneMex Android",
) : PulseV2FeedRemoteClient,
    PulseV2PostDetailRemoteClient,
    PulseV2AuthorFeedRemoteClient {
    /**
     * The cursor goes to the legacy client unchanged, so a null cursor asks for the first page.
     */
    override suspend fun fetchFeed(
        request: PulseV2FeedRequest,
        cursor: String?,
    ): PulseV2FeedPage =
        PulseV2LegacyMapper.mapFeedPage(
            legacyClient.fetchFeed(
                limit = request.safeLimit,
                cursor = cursor,
                viewerAddress = request.walletAddress,
            ),
        )

    /**
     * The legacy client has no incremental change endpoint, so this returns an
     * empty change set that asks callers for a full refresh.
     */
    override suspend fun fetchChanges(
        request: PulseV2FeedRequest,
        sinceRevision: String,
    ): PulseV2FeedChangeSet =
        PulseV2FeedChangeSet(
            baseRevision = sinceRevision,
            requiresFullReload = true,
            changes = emptyList(),
        )

    override suspend fun fetchPostDetail(
        postId: String,
        request: PulseV2FeedRequest,
    ): PulseV2PostDetailPage =
        PulseV2LegacyMapper.mapPostDetail(
            legacyClient.fetchPostDetail(
                postId = postId,
                viewerAddress = request.walletAddress,
            ),
        )

    /**
     * The author is identified by normalizedAddress, while viewerAddress stays the requesting
     * wallet, so the two can differ.
     */
    override suspend fun fetchAuthorFeed(
        author: PulseV2Author,
        request: PulseV2FeedRequest,
        cursor: String?,
    ): PulseV2FeedPage =
        PulseV2LegacyMapper.mapFeedPage(
            legacyClient.fetchAuthorFeed(
                authorAddress = author.normalizedAddress,
                limit = request.safeLimit,
                cursor = cursor,
                viewerAddress = request.walletAddress,
            ),
        )

    override suspend fun createPost(
        request: PulseV2FeedRequest,
        mutation: PulseV2PostMutation,
    ): PulseV2Post {
        // Checked first so that no timestamp, id or message is built when signing is impossible.
        val signer = signatureProvider ?: throw PulseV2RemoteWriteUnavailableException()
        // The timestamp and client id are made once and reused in both the signed message and the
        // payload, because the signature only holds for identical values.
        val timestamp = PulseFeedClient.nowTimestamp()
        val clientGeneratedId = PulseFeedClient.newClientGeneratedId()
        val primaryUrl = pulseV2PreferredPrimaryUrl(mutation)
        val signature = signer(
            PulseFeedClient.canonicalCreatePostSignableMessage(
                authorAddress = request.walletAddress,
                authorDisplayName = authorDisplayName,
                contentText = mutation.normalizedContentText,
                createdAt = timestamp,
                clientGeneratedId = clientGeneratedId,
                network = request.network,
                replyToPostId = mutation.safeReplyToPostId,
                primaryLinkUrl = primaryUrl,
            ),
        ) ?: throw PulseV2RemoteWriteUnavailableException()
        // Each field matches an argument of the signable message above; changing one side alone
        // makes the signature refer to different content.
        val payload = PulseCreatePostPayload(
            authorAddress = request.walletAddress,
            authorDisplayName = authorDisplayName,
            contentText = mutation.normalizedContentText,
            createdAt = timestamp,
            clientGeneratedId = clientGeneratedId,
            network = request.network,
            signature = signature,
            replyToPostId = mutation.safeReplyToPostId,
            primaryLinkUrl = primaryUrl,
        )

        // A non-null safeReplyToPostId sends the post as a reply, and the same id is passed to the
        // mapper.
        val replyToPostId = mutation.safeReplyToPostId
        if (replyToPostId != null) {
            val detail = legacyClient.createTextReply(replyToPostId, payload)
            // Falls through to a top-level post when the reply cannot be mapped.
            PulseV2LegacyMapper.mapPost(detail.bestReply(mutation), replyToPostId)?.let { return it }
        }
        // Reached for top-level posts and whenever the reply result could not be mapped.
        return PulseV2LegacyMapper.mapPost(legacyClient.createTextPost(payload))
    }

    override suspend fun updateReaction(
        request: PulseV2FeedRequest,
        mutation: PulseV2ReactionMutation,
    ): PulseV2Post {
        val signer = signatureProvider ?: throw PulseV2RemoteWriteUnavailableException()
        val timestamp = PulseFeedClient.nowTimestamp()
        val clientGeneratedId = PulseFeedClient.newClientGeneratedId()
        val signature = signer(
            PulseFeedClient.canonicalReactionSignableMessage(
                actorAddress = request.walletAddress,
                emoji = mutation.stableEmoji,
                createdAt = timestamp,
                clientGeneratedId = clientGeneratedId,
                network = request.network,
            ),
        ) ?: throw PulseV2RemoteWriteUnavailableException()
        // The legacy endpoint toggles rather than sets, so sending the same emoji twice should
        // undo the first reaction.
        val detail = legacyClient.toggleReaction(
            postId = mutation.stablePostId,
            payload = PulseReactionPayload(
                actorAddress = request.walletAddress,
                emoji = mutation.stableEmoji,
                createdAt = timestamp,
                clientGeneratedId = clientGeneratedId,
                network = request.network,
                signature = signature,
            ),
        )
        // The returned post carries the reaction list from the response detail, each reaction
        // converted with mapReaction.
        return PulseV2LegacyMapper.mapPost(
            post = detail.post,
            reactions = detail.reactions.map { reaction -> PulseV2LegacyMapper.mapReaction(reaction) },
        )
    }

    /**
     * Picks the reply whose trimmed text equals the normalized content, then the first reply, then
     * the parent post. For example, with replies "hi " and "ok" and content "ok", it returns "ok";
     * with no replies at all, it returns the parent post.
     */
    private fun PulsePostDetail.bestReply(
        mutation: PulseV2PostMutation,
    ): PulsePost =
        replies.firstOrNull { reply -> reply.contentText.trim() == mutation.normalizedContentText }
            ?: replies.firstOrNull()
            ?: post
}
