/*
 * Turns a per-post content-type function into an index lookup over items; an out-of-range index
 * throws.
 */
package com.alnemex.android.pulse

private class PulseV2PostDetailContentTypeLookup(
    private val contentType: (PulseV2Post) -> Any?,
    private val items: List<PulseV2Post>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
