/*
 * Overlays replacement items onto a base gallery list by index without copying it; the size, and
 * any index absent from the map, come from the base list.
 */
package com.alnemex.android.ui.wallet

import java.util.AbstractList

internal class SqlChatGalleryOverlayList(
    private val baseItems: List<SqlChatGalleryItem>,
    private val replacements: Map<Int, SqlChatGalleryItem>,
) : AbstractList<SqlChatGalleryItem>() {
    override val size: Int
        get() = baseItems.size

    override fun get(index: Int): SqlChatGalleryItem = replacements[index] ?: baseItems[index]

    // Compared by identity, not by contents.
    override fun hashCode(): Int = System.identityHashCode(this)

    override fun equals(other: Any?): Boolean = this === other
}
