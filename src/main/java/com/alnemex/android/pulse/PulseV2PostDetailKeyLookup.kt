/*
 * Maps a list index to that post's key; an out-of-range index throws.
 */
package com.alnemex.android.pulse

private class PulseV2PostDetailKeyLookup(
    private val key: (PulseV2Post) -> String,
    private val items: List<PulseV2Post>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
