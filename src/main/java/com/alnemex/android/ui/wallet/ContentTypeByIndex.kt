/*
 * Adapts a per-item content-type function to lookup by index; an index outside the list throws
 * from the list access.
 */
package com.alnemex.android.ui.wallet

private class ContentTypeByIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
