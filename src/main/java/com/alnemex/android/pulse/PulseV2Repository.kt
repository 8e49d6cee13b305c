/*
 * Coordinates a feed cache and a remote client to read, refresh, page through and write feed data.
 * Most remote results are saved back to the cache as a new snapshot stamped by the injectable
 * nowMillis clock. A refresh first tries a delta against the cached revision, then falls back to a
 * full first page. Writes merge the post the server accepted into the cached page as a single
 * upsert. Post-detail and author-feed calls use optional client capabilities found by casting
 * remoteClient, and otherwise derive their state from a full feed refresh.
 */
package com.alnemex.android.pulse

import java.util.concurrent.CancellationException

/**
 * nowMillis supplies snapshot save times and stands in for server time when a response carries
 * none.
 */
class PulseV2Repository(
    private val cache: PulseV2FeedCache,
    private val remoteClient: PulseV2FeedRemoteClient,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Reads only the cache and returns null when no snapshot exists for the request.
    suspend fun loadCachedFeed(request: PulseV2FeedRequest): PulseV2RefreshResult? {
        return cache.loadSnapshot(request)?.let { snapshot ->
            PulseV2RefreshResult(
                snapshot = snapshot,
                source = PulseV2RefreshResult.Source.Cache,
                didUseDelta = false,
            )
        }
    }

    suspend fun loadCachedPostDetail(
        postId: String,
        request: PulseV2FeedRequest,
    ): PulseV2PostDetailState {
        // With nothing cached, the caller gets an empty state for postId instead of null.
        val snapshot = cache.loadSnapshot(request)
            ?: return PulseV2PostDetailState.empty(postId)
        return PulseV2PostDetailState.fromSnapshot(
            snapshot = snapshot,
            postId = postId,
            cached = true,
        )
    }

    suspend fun refreshFeed(request: PulseV2FeedRequest): PulseV2RefreshResult {
        val cached = cache.loadSnapshot(request)
        // A blank revision counts as missing, so " " becomes null and no delta is tried.
        val baseRevision = cached?.page?.feedRevision?.trim()?.takeIf(String::isNotEmpty)
        // A delta needs a cached page, a non-blank revision and support flagged exactly true; a
        // null flag counts as unsupported.
        if (
            cached != null &&
            baseRevision != null &&
            cached.page.supportsChangesSinceRevision == true
        ) {
            try {
                val changes = remoteClient.fetchChanges(
                    request = request,
                    sinceRevision = baseRevision,
                )
                // When the server demands a full reload, control leaves the try block and takes
                // the full-page path below.
                if (!changes.requiresFullReload) {
                    // The merged page is capped at request.safeLimit, the same cap the full path
                    // applies.
                    val merged = PulseV2FeedMerger.apply(
                        changeSet = changes,
                        page = cached.page,
                        limit = request.safeLimit,
                    )
                    val refreshed = PulseV2FeedSnapshot(
                        endpointIdentity = request.endpointIdentity,
                        savedAtMillis = nowMillis(),
                        page = merged,
                    )
                    cache.saveSnapshot(request, refreshed)
                    return PulseV2RefreshResult(
                        snapshot = refreshed,
                        source = PulseV2RefreshResult.Source.RemoteDelta,
                        didUseDelta = true,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed by the generic catch
                // below, which would otherwise start a full fetch.
                throw error
            } catch (_: Exception) {
                // Fall back to a full page below.
            }
        }

        // The null cursor requests the first page. Errors here reach the caller, unlike delta
        // errors, which are absorbed.
        val fullPage = remoteClient.fetchFeed(request = request, cursor = null)
        // Keeps only the first safeLimit items, so 80 items with a safeLimit of 50 leave the first
        // 50.
        val fresh = fullPage.copy(items = fullPage.items.take(request.safeLimit))
        val refreshed = PulseV2FeedSnapshot(
            endpointIdentity = request.endpointIdentity,
            savedAtMillis = nowMillis(),
            page = fresh,
        )
        cache.saveSnapshot(request, refreshed)
        // A full replace reports didUseDelta = false, while the delta and write paths report
        // true.
        return PulseV2RefreshResult(
            snapshot = refreshed,
            source = PulseV2RefreshResult.Source.RemoteFull,
            didUseDelta = false,
        )
    }

    suspend fun refreshPostDetail(
        postId: String,
        request: PulseV2FeedRequest,
    ): PulseV2PostDetailState {
        // The detail capability is detected at runtime. Without it, the state is built from a
        // whole-feed refresh.
        val detailClient = remoteClient as? PulseV2PostDetailRemoteClient
        if (detailClient == null) {
            val refresh = refreshFeed(request)
            return PulseV2PostDetailState.fromSnapshot(refresh.snapshot, postId, cached = false)
        }

        val detail = detailClient.fetchPostDetail(postId = postId, request = request)
        // The fetched post is upserted into the cached feed and saved before the detail state is
        // returned.
        persistRemoteWrite(request, detail.post)
        return PulseV2PostDetailState.fromDetailPage(
            page = detail,
            cached = false,
            lastUpdatedMillis = detail.serverTimeMillis ?: nowMillis(),
        )
    }

    suspend fun loadMoreFeed(request: PulseV2FeedRequest): PulseV2RefreshResult? {
        val cached = cache.loadSnapshot(request) ?: return null
        // A cached page with no non-blank cursor returns null without a network call.
        val cursor = cached.page.nextCursor?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val nextPage = remoteClient.fetchFeed(request = request, cursor = cursor)
        // This passes a fixed 500 rather than request.safeLimit, so appended pages can exceed the
        // refresh cap.
        val merged = PulseV2FeedMerger.appendPage(
            nextPage = nextPage,
            currentPage = cached.page,
            cacheLimit = 500,
        )
        val refreshed = PulseV2FeedSnapshot(
            endpointIdentity = request.endpointIdentity,
            savedAtMillis = nowMillis(),
            page = merged,
        )
        cache.saveSnapshot(request, refreshed)
        return PulseV2RefreshResult(
            snapshot = refreshed,
            source = PulseV2RefreshResult.Source.RemoteAppend,
            didUseDelta = false,
        )
    }

    suspend fun refreshAuthorFeed(
        author: PulseV2Author,
        request: PulseV2FeedRequest,
    ): PulseV2AuthorFeedState {
        val authorClient = remoteClient as? PulseV2AuthorFeedRemoteClient
        // Results from the author client are returned without touching the cache.
        if (authorClient != null) {
            val detail = authorClient.fetchAuthorFeed(
                author = author,
                request = request,
                cursor = null,
            )
            return PulseV2AuthorFeedState.fromRemote(
                page = detail,
                author = author,
                lastUpdatedMillis = detail.serverTimeMillis ?: nowMillis(),
            )
        }

        val refresh = refreshFeed(request)
        // Author matching compares normalizedAddress on both sides.
        val filtered = refresh.snapshot.page.items.filter { item ->
            item.author.normalizedAddress == author.normalizedAddress
        }
        // The filtered page copies the full page's revision, digest and server time but reports no
        // delta support.
        val fallbackPage = PulseV2FeedPage(
            items = filtered,
            serverTimeMillis = refresh.snapshot.page.serverTimeMillis,
            feedRevision = refresh.snapshot.page.feedRevision,
            pageDigest = refresh.snapshot.page.pageDigest,
            supportsChangesSinceRevision = false,
        )
        return PulseV2AuthorFeedState.fromRemote(
            page = fallbackPage,
            author = author,
            lastUpdatedMillis = refresh.snapshot.savedAtMillis,
        )
    }

    suspend fun loadMoreAuthorFeed(
        author: PulseV2Author,
        request: PulseV2FeedRequest,
        currentState: PulseV2AuthorFeedState,
        curationState: PulseV2LocalCurationState = PulseV2LocalCurationState(),
    ): PulseV2AuthorFeedState? {
        // Returns null when the client lacks the author capability or the current state has no
        // non-blank cursor.
        val authorClient = remoteClient as? PulseV2AuthorFeedRemoteClient ?: return null
        val cursor = currentState.nextCursor?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val nextPage = authorClient.fetchAuthorFeed(
            author = author,
            request = request,
            cursor = cursor,
        )
        // The new page and curationState are combined by the current state itself. Nothing is
        // cached here.
        return currentState.appending(
            page = nextPage,
            lastUpdatedMillis = nextPage.serverTimeMillis ?: nowMillis(),
            curationState = curationState,
        )
    }

    suspend fun submitPost(
        request: PulseV2FeedRequest,
        mutation: PulseV2PostMutation,
    ): PulseV2RefreshResult {
        // Invalid mutations are rejected before any network call.
        if (!mutation.canSubmit) throw PulseV2InvalidMutationException()
        val acceptedPost = remoteClient.createPost(request, mutation)
        return persistRemoteWrite(request, acceptedPost)
    }

    suspend fun submitReaction(
        request: PulseV2FeedRequest,
        mutation: PulseV2ReactionMutation,
    ): PulseV2RefreshResult {
        // An empty post id or emoji is rejected before the server is contacted.
        if (mutation.stablePostId.isEmpty() || mutation.stableEmoji.isEmpty()) {
            throw PulseV2InvalidMutationException()
        }
        val acceptedPost = remoteClient.updateReaction(request, mutation)
        return persistRemoteWrite(request, acceptedPost)
    }

    // Shared by writes and post detail: it loads the cached page, or an empty page when nothing is
    // cached, applies the accepted post and saves the result.
    private suspend fun persistRemoteWrite(
        request: PulseV2FeedRequest,
        acceptedPost: PulseV2Post,
    ): PulseV2RefreshResult {
        val cached = cache.loadSnapshot(request)
        val basePage = cached?.page ?: PulseV2FeedPage(items = emptyList())
        // The target revision is the post's revision token when present and otherwise stays at the
        // base revision. Cursor and server time carry over from the base page, and the merge is
        // capped at 500.
        val merged = PulseV2FeedMerger.apply(
            changeSet = PulseV2FeedChangeSet(
                baseRevision = basePage.feedRevision,
                targetRevision = acceptedPost.safeRevisionToken ?: basePage.feedRevision,
                nextCursor = basePage.nextCursor,
                serverTimeMillis = basePage.serverTimeMillis,
                requiresFullReload = false,
                changes = listOf(
                    PulseV2FeedChange(
                        postId = acceptedPost.stableId,
                        operation = PulseV2FeedChangeOperation.Upsert,
                        post = acceptedPost,
                    ),
                ),
            ),
            page = basePage,
            limit = 500,
        )
        val refreshed = PulseV2FeedSnapshot(
            endpointIdentity = request.endpointIdentity,
            savedAtMillis = nowMillis(),
            page = merged,
        )
        cache.saveSnapshot(request, refreshed)
        return PulseV2RefreshResult(
            snapshot = refreshed,
            source = PulseV2RefreshResult.Source.RemoteWrite,
            didUseDelta = true,
        )
    }
}
