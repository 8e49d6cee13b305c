/*
 * Maps a lazy list index to its prepared row's content type.
 */
package com.alnemex.android.ui.wallet

internal class GroupItemContentTypeLookup(
    private val items: List<GroupTimelinePreparedRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = items[index].contentType
}
