/*
 * Holds local feed curation as five sets of author addresses and post ids, and decides which posts
 * a feed shows. Lookups use normalized copies of each set, while edits go to the raw sets. Every
 * change returns a new instance through copy, which rebuilds the normalized copies, so an instance
 * never changes after it is built.
 */
package com.alnemex.android.pulse

data class PulseV2LocalCurationState(
    val followedAuthorAddresses: Set<String> = emptySet(),
    val mutedAuthorAddresses: Set<String> = emptySet(),
    val pinnedPostIds: Set<String> = emptySet(),
    val hiddenPostIds: Set<String> = emptySet(),
    val reportedPostIds: Set<String> = emptySet(),
) {
    /**
     * These are built once per instance and are body properties, so data class equals, hashCode
     * and copy use only the raw constructor sets.
     */
    val normalizedFollowedAuthorAddresses: Set<String> = followedAuthorAddresses.normalizedPulseV2CurationValues()
    val normalizedMutedAuthorAddresses: Set<String> = mutedAuthorAddresses.normalizedPulseV2CurationValues()
    val normalizedPinnedPostIds: Set<String> = pinnedPostIds.normalizedPulseV2CurationValues()
    val normalizedHiddenPostIds: Set<String> = hiddenPostIds.normalizedPulseV2CurationValues()
    val normalizedReportedPostIds: Set<String> = reportedPostIds.normalizedPulseV2CurationValues()

    fun containsFollowedAuthor(author: PulseV2Author): Boolean =
        author.normalizedAddress in normalizedFollowedAuthorAddresses

    fun containsMutedAuthor(author: PulseV2Author): Boolean =
        author.normalizedAddress in normalizedMutedAuthorAddresses

    /**
     * Post ids are kept raw, so the post's stableId is normalized here before it is compared.
     */
    fun containsPinnedPost(post: PulseV2Post): Boolean =
        post.stableId.normalizedPulseV2CurationValue() in normalizedPinnedPostIds

    fun containsHiddenPost(post: PulseV2Post): Boolean =
        post.stableId.normalizedPulseV2CurationValue() in normalizedHiddenPostIds

    fun containsReportedPost(post: PulseV2Post): Boolean =
        post.stableId.normalizedPulseV2CurationValue() in normalizedReportedPostIds

    /**
     * The checks run in this order, and the first one that fails hides the post. A null nowMillis
     * skips the expiry check, so expired posts stay visible.
     */
    fun isVisible(post: PulseV2Post, nowMillis: Long? = null): Boolean {
        if (!post.isVisibleInPrimaryFeed) return false
        if (containsHiddenPost(post)) return false
        if (containsMutedAuthor(post.author)) return false
        if (nowMillis != null && post.isExpired(nowMillis)) return false
        return true
    }

    /**
     * Visibility is checked first and scope second, in one lazy pass that keeps the input order.
     * For example, a pinned post by a muted author is dropped even in Pinned.
     */
    fun filteredPosts(
        posts: List<PulseV2Post>,
        scope: PulseV2FeedScope,
        nowMillis: Long? = null,
    ): List<PulseV2Post> =
        posts
            .asSequence()
            .filter { isVisible(it, nowMillis) }
            .filter { post ->
                when (scope) {
                    PulseV2FeedScope.All -> true
                    PulseV2FeedScope.Following -> containsFollowedAuthor(post.author)
                    PulseV2FeedScope.Pinned -> containsPinnedPost(post)
                }
            }
            .toList()

    /**
     * This passes the already normalized address, while togglingPin passes the raw stableId.
     */
    fun togglingFollow(author: PulseV2Author): PulseV2LocalCurationState =
        copy(
            followedAuthorAddresses =
                followedAuthorAddresses.togglingPulseV2CurationValue(
                    rawValue = author.normalizedAddress,
                ),
        )

    fun togglingMute(author: PulseV2Author): PulseV2LocalCurationState =
        copy(
            mutedAuthorAddresses =
                mutedAuthorAddresses.togglingPulseV2CurationValue(
                    rawValue = author.normalizedAddress,
                ),
        )

    fun togglingPin(post: PulseV2Post): PulseV2LocalCurationState =
        copy(pinnedPostIds = pinnedPostIds.togglingPulseV2CurationValue(post.stableId))

    /**
     * Hide and report only insert. Only the matching removing methods below take those ids out.
     */
    fun hiding(post: PulseV2Post): PulseV2LocalCurationState =
        copy(hiddenPostIds = hiddenPostIds.insertingPulseV2CurationValue(post.stableId))

    fun reporting(post: PulseV2Post): PulseV2LocalCurationState =
        copy(reportedPostIds = reportedPostIds.insertingPulseV2CurationValue(post.stableId))

    /**
     * The caller's string reaches the remove helper as given, without the normalization used by
     * the contains methods.
     */
    fun removingFollowedAuthorAddress(rawValue: String): PulseV2LocalCurationState =
        copy(followedAuthorAddresses = followedAuthorAddresses.removingPulseV2CurationValue(rawValue))

    fun removingMutedAuthorAddress(rawValue: String): PulseV2LocalCurationState =
        copy(mutedAuthorAddresses = mutedAuthorAddresses.removingPulseV2CurationValue(rawValue))

    fun removingPinnedPostId(rawValue: String): PulseV2LocalCurationState =
        copy(pinnedPostIds = pinnedPostIds.removingPulseV2CurationValue(rawValue))

    fun removingHiddenPostId(rawValue: String): PulseV2LocalCurationState =
        copy(hiddenPostIds = hiddenPostIds.removingPulseV2CurationValue(rawValue))

    fun removingReportedPostId(rawValue: String): PulseV2LocalCurationState =
        copy(reportedPostIds = reportedPostIds.removingPulseV2CurationValue(rawValue))
}
