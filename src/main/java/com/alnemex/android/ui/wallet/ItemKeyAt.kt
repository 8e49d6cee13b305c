/*
 * Maps a list index to that item's key through the given function.
 */
package com.alnemex.android.ui.wallet

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
