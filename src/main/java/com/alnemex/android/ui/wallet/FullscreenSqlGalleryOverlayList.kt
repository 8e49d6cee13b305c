/*
 * Presents a base item list read-only, swapping in entries from a sparse index-to-item map without
 * copying the base.
 */
package com.alnemex.android.ui.wallet

import java.util.AbstractList

internal class FullscreenSqlGalleryOverlayList(
    private val baseItems: List<FullscreenSqlGalleryItem>,
    private val replacements: Map<Int, FullscreenSqlGalleryItem>
) : AbstractList<FullscreenSqlGalleryItem>() {
    override val size: Int
        get() = baseItems.size

    /**
     * Indexes with no replacement fall back to the base item at the same position.
     */
    override fun get(index: Int): FullscreenSqlGalleryItem =
        replacements[index] ?: baseItems[index]

    // Identity semantics so that list comparisons stay cheap.
    override fun hashCode(): Int = System.identityHashCode(this)

    override fun equals(other: Any?): Boolean = this === other
}
