/*
 * Commits locally first; if that throws, the fast-feed enqueue never runs.
 */
package com.alnemex.android.chat

internal suspend fun appendPayloadToFastFeed(
    localCommit: suspend () -> Unit,
    enqueueFastFeed: suspend () -> Unit,
) {
    localCommit()
    enqueueFastFeed()
}
