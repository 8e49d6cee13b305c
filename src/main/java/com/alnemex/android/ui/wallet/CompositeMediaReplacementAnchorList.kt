/*
 * Presents two anchor lists as one read-only list, base elements first and then additions, reading
 * through to both instead of copying them.
 */
package com.alnemex.android.ui.wallet

import kotlin.collections.AbstractList

internal class CompositeMediaReplacementAnchorList(
    private val base: List<MediaReplacementAnchor>,
    private val additions: List<MediaReplacementAnchor>,
) : AbstractList<MediaReplacementAnchor>() {
    override val size: Int
        get() = base.size + additions.size

    override fun get(index: Int): MediaReplacementAnchor {
        // With a base of size 3, index 4 reads additions[1]; an index past the combined size fails
        // inside the additions list.
        return if (index < base.size) base[index] else additions[index - base.size]
    }

    // Identity-based equality instead of the element-wise equality of List.
    override fun hashCode(): Int = System.identityHashCode(this)
    override fun equals(other: Any?): Boolean = this === other
}
