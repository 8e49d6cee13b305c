/*
 * Wraps a post and a selection callback into a no-argument action that passes that post on.
 */
package com.alnemex.android.pulse

private class PulseV2FeedPostSelect(
    private val onPostSelected: (PulseV2Post) -> Unit,
    private val post: PulseV2Post,
) : () -> Unit {
    override fun invoke() {
        onPostSelected(post)
    }
}
