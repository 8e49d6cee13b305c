/*
 * A read-only list view that takes its size from the base list and returns the replacement item
 * where the sparse map has that index, and the base item everywhere else.
 */
package com.alnemex.android.ui.wallet

import java.util.AbstractList

internal class GroupMediaEditorArchiveOverlayList(
    private val baseItems: List<GroupMediaEditorArchiveItem>,
    private val replacements: Map<Int, GroupMediaEditorArchiveItem>,
) : AbstractList<GroupMediaEditorArchiveItem>() {
    override val size: Int get() = baseItems.size

    override fun get(index: Int): GroupMediaEditorArchiveItem {
        return replacements[index] ?: baseItems[index]
    }

    // Compared by identity rather than by contents.
    override fun hashCode(): Int = System.identityHashCode(this)

    override fun equals(other: Any?): Boolean = this === other
}
