/*
 * Turns a per-post content-type function into an index-based lookup over items; the index must be
 * in range.
 */
package com.alnemex.android.pulse

internal class PulseV2AuthorFeedContentType(
    private val contentType: (PulseV2Post) -> Any,
    private val items: List<PulseV2Post>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
