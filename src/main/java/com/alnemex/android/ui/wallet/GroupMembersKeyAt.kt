/*
 * Maps a list index to the key of the item stored there.
 */
package com.alnemex.android.ui.wallet

private class GroupMembersKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
