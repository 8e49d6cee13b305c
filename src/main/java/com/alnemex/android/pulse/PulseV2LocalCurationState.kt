package com.alnemex.android.pulse

/**
 * Raw sets keep values as given, while every lookup compares normalized forms on both sides, so
 * matching does not depend on how a value was spelled.
 */
data class PulseV2LocalCurationState(
    val followedAuthorAddresses: Set<String> = emptySet(),
    val mutedAuthorAddresses: Set<String> = emptySet(),
    val pinnedPostIds: Set<String> = emptySet(),
    val hiddenPostIds: Set<String> = emptySet(),
    val reportedPostIds: Set<String> = emptySet(),
) {
    /**
     * Declared in the body, so these sets are left out of equals and hashCode and are rebuilt from
     * the raw sets on every copy.
     */
    val normalizedFollowedAuthorAddresses: Set<String> = normalizedPulseV2CurationValues(followedAuthorAddresses)
    val normalizedMutedAuthorAddresses: Set<String> = normalizedPulseV2CurationValues(mutedAuthorAddresses)
    val normalizedPinnedPostIds: Set<String> = normalizedPulseV2CurationValues(pinnedPostIds)
    val normalizedHiddenPostIds: Set<String> = normalizedPulseV2CurationValues(hiddenPostIds)
    val normalizedReportedPostIds: Set<String> = normalizedPulseV2CurationValues(reportedPostIds)

    fun containsFollowedAuthor(author: PulseV2Author): Boolean =
        author.normalizedAddress in normalizedFollowedAuthorAddresses

    fun containsMutedAuthor(author: PulseV2Author): Boolean =
        author.normalizedAddress in normalizedMutedAuthorAddresses

    fun containsPinnedPost(post: PulseV2Post): Boolean =
        normalizedPulseV2CurationValue(post.stableId) in normalizedPinnedPostIds

    fun containsHiddenPost(post: PulseV2Post): Boolean =
        normalizedPulseV2CurationValue(post.stableId) in normalizedHiddenPostIds

    fun containsReportedPost(post: PulseV2Post): Boolean =
        normalizedPulseV2CurationValue(post.stableId) in normalizedReportedPostIds

    /**
     * A null nowMillis skips the expiry check. Reported posts stay visible here; only hidden posts
     * and muted authors drop out.
     */
    fun isVisible(post: PulseV2Post, nowMillis: Long? = null): Boolean {
        if (!post.isVisibleInPrimaryFeed()) return false
        if (containsHiddenPost(post)) return false
        if (containsMutedAuthor(post.author)) return false
        if (nowMillis != null && post.isExpired(nowMillis)) return false
        return true
    }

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
                    // Every scope runs after isVisible, so a pinned post that is hidden or by a
                    // muted author is still left out of Pinned.
                    PulseV2FeedScope.All -> true
                    PulseV2FeedScope.Following -> containsFollowedAuthor(post.author)
                    PulseV2FeedScope.Pinned -> containsPinnedPost(post)
                }
            }
            .toList()

    /**
     * Stores the author's normalized address, while the removing methods take whatever string the
     * caller passes.
     */
    fun togglingFollow(author: PulseV2Author): PulseV2LocalCurationState =
        copy(
            followedAuthorAddresses =
                togglingPulseV2CurationValue(
                    values = followedAuthorAddresses,
                    rawValue = author.normalizedAddress,
                ),
        )

    fun togglingMute(author: PulseV2Author): PulseV2LocalCurationState =
        copy(
            mutedAuthorAddresses =
                togglingPulseV2CurationValue(
                    values = mutedAuthorAddresses,
                    rawValue = author.normalizedAddress,
                ),
        )

    fun togglingPin(post: PulseV2Post): PulseV2LocalCurationState =
        copy(pinnedPostIds = togglingPulseV2CurationValue(pinnedPostIds, post.stableId))

    /**
     * Hiding and reporting only insert, so repeating them leaves one entry; only the matching
     * removing method takes a post back out.
     */
    fun hiding(post: PulseV2Post): PulseV2LocalCurationState =
        copy(hiddenPostIds = insertingPulseV2CurationValue(hiddenPostIds, post.stableId))

    fun reporting(post: PulseV2Post): PulseV2LocalCurationState =
        copy(reportedPostIds = insertingPulseV2CurationValue(reportedPostIds, post.stableId))

    fun removingFollowedAuthorAddress(rawValue: String): PulseV2LocalCurationState =
        copy(followedAuthorAddresses = removingPulseV2CurationValue(followedAuthorAddresses, rawValue))

    fun removingMutedAuthorAddress(rawValue: String): PulseV2LocalCurationState =
        copy(mutedAuthorAddresses = removingPulseV2CurationValue(mutedAuthorAddresses, rawValue))

    fun removingPinnedPostId(rawValue: String): PulseV2LocalCurationState =
        copy(pinnedPostIds = removingPulseV2CurationValue(pinnedPostIds, rawValue))

    fun removingHiddenPostId(rawValue: String): PulseV2LocalCurationState =
        copy(hiddenPostIds = removingPulseV2CurationValue(hiddenPostIds, rawValue))

    fun removingReportedPostId(rawValue: String): PulseV2LocalCurationState =
        copy(reportedPostIds = removingPulseV2CurationValue(reportedPostIds, rawValue))
}
