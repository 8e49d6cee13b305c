/*
 * Wraps an (index, result) key function as the index-only key a lazy list takes, reading the
 * result from items when called.
 */
package com.alnemex.android.ui.wallet

class ChatsTabSearchItemKey(
    private val key: (index: Int, item: ChatSearchResultModel) -> Any,
    private val items: List<ChatSearchResultModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
