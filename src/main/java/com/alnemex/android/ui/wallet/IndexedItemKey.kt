/*
 * Turns a key function of index and item into an index-only key lookup over the list.
 */
package com.alnemex.android.ui.wallet

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<GroupMediaEditorArchiveItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
