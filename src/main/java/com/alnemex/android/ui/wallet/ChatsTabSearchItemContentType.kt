/*
 * Content-type lambda for search results: it reads the item at the index, then returns null for
 * every index.
 */
package com.alnemex.android.ui.wallet

class ChatsTabSearchItemContentType(
    private val items: List<ChatSearchResultModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
