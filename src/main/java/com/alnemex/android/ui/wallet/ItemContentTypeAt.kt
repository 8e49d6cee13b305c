/*
 * Maps a list index to that item's content type through the given function.
 */
package com.alnemex.android.ui.wallet

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
