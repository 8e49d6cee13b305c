/*
 * Builds each index's key by calling the given key function with that index and its row.
 */
package com.alnemex.android.ui.wallet

internal class GroupItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<GroupTimelinePreparedRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
