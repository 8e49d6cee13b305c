package com.alnemex.android.pulse

internal object PulseV2FeedMerger {
    /**
     * Merge Pulse v2 changed posts into an already retained page.
     *
     * Removals drop the matching post and upserts replace or add it by stable id. The result keeps
     * only posts visible in the primary feed, newest first, bounded by [limit].
     */
    fun apply(
        changeSet: PulseV2FeedChangeSet,
        page: PulseV2FeedPage,
        limit: Int
    ): PulseV2FeedPage {
        // An empty change set returns the same page instance, with its cursor and revision
        // unchanged.
        if (!changeSet.hasMeaningfulChanges) {
            return page
        }
        // On full reload the items are left as they were; only the server time and the revision
        // move forward.
        if (changeSet.requiresFullReload) {
            val serverTime = changeSet.serverTimeMillis ?: page.serverTimeMillis
            return page.copy(
                serverTimeMillis = serverTime,
                feedRevision = changeSet.targetRevision ?: page.feedRevision
            )
        }

        // Keyed by stableId, so duplicate ids in the page collapse to the last one.
        val retained = page.items.associateBy { it.stableId }.toMutableMap()
        changeSet.changes.forEach { change ->
            when (change.operation) {
                PulseV2FeedChangeOperation.Remove -> retained.remove(change.postId)
                // An upsert with no post is ignored; the post's own stableId is the key, not
                // postId.
                PulseV2FeedChangeOperation.Upsert -> change.post?.let { post ->
                    retained[post.stableId] = post
                }
            }
        }

        // Ties on createdAtMillis fall back to stableId, so equal timestamps always come out in
        // the same order.
        val merged = retained.values
            .filter { it.isVisibleInPrimaryFeed }
            .sortedWith(compareByDescending<PulseV2Post> { it.createdAtMillis }.thenBy { it.stableId })
            .take(limit.coerceForPulseV2FeedLimit())

        return page.copy(
            items = merged,
            nextCursor = changeSet.nextCursor ?: page.nextCursor,
            serverTimeMillis = changeSet.serverTimeMillis ?: page.serverTimeMillis,
            feedRevision = changeSet.targetRevision ?: page.feedRevision
        )
    }

    /**
     * Append an older cursor page after the current one, dropping duplicates and posts that are not
     * visible in the primary feed.
     */
    fun appendPage(
        nextPage: PulseV2FeedPage,
        currentPage: PulseV2FeedPage,
        cacheLimit: Int
    ): PulseV2FeedPage {
        val refreshedCurrentItems = nextPage.items.associateBy { it.stableId }
        val seen = linkedSetOf<String>()
        val merged = ArrayList<PulseV2Post>()

        currentPage.items.forEach { currentItem ->
            // A matching row from the next page replaces the current one in place.
            val item = refreshedCurrentItems[currentItem.stableId] ?: currentItem
            // The first occurrence wins, so a current row keeps its position and its next-page
            // copy is skipped below.
            if (item.isVisibleInPrimaryFeed && seen.add(item.stableId)) {
                merged += item
            }
        }
        nextPage.items.forEach { item ->
            if (item.isVisibleInPrimaryFeed && seen.add(item.stableId)) {
                merged += item
            }
        }

        val bounded = merged.take(cacheLimit.coerceForPulseV2FeedLimit())
        // nextCursor and supportsChangesSinceRevision always come from nextPage, even when null or
        // false.
        return PulseV2FeedPage(
            items = bounded,
            nextCursor = nextPage.nextCursor,
            serverTimeMillis = nextPage.serverTimeMillis ?: currentPage.serverTimeMillis,
            feedRevision = nextPage.feedRevision ?: currentPage.feedRevision,
            pageDigest = nextPage.pageDigest ?: currentPage.pageDigest,
            supportsChangesSinceRevision = nextPage.supportsChangesSinceRevision
        )
    }
}
