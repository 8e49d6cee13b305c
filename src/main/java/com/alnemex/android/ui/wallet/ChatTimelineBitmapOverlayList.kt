/*
 * Layers a sparse index-to-row replacement map over the base rows without copying them; size
 * follows the base list and equality is by instance.
 */
package com.alnemex.android.ui.wallet

internal class ChatTimelineBitmapOverlayList(
    private val baseRows: List<ChatTimelineRow>,
    private val replacements: Map<Int, ChatTimelineRow>,
) : AbstractList<ChatTimelineRow>() {
    override val size: Int get() = baseRows.size

    override fun get(index: Int): ChatTimelineRow =
        replacements[index] ?: baseRows[index]

    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
