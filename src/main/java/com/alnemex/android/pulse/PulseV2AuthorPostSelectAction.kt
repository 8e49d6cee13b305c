/*
 * Zero-argument function that hands its captured post to the selection callback each time it is
 * invoked.
 */
package com.alnemex.android.pulse

internal class PulseV2AuthorPostSelectAction(
    private val onPostSelected: (PulseV2Post) -> Unit,
    private val post: PulseV2Post
) : () -> Unit {
    override fun invoke() {
        onPostSelected(post)
    }
}
