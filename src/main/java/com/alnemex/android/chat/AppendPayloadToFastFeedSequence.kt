/*
 * Runs the local commit and only then enqueues the fast-feed entry.
 */
package com.alnemex.android.chat

internal suspend fun appendPayloadToFastFeedSequence(
    localCommit: suspend () -> Unit,
    enqueueFastFeed: suspend () -> Unit
) {
    localCommit()
    // Never reached if localCommit throws, so no entry is enqueued without a local commit.
    enqueueFastFeed()
}
