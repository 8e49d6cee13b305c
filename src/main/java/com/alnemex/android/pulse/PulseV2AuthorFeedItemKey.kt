/*
 * Turns a per-post key function into an index-based lookup over items.
 */
package com.alnemex.android.pulse

internal class PulseV2AuthorFeedItemKey(
    private val key: (PulseV2Post) -> Any,
    private val items: List<PulseV2Post>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
