/*
 * Turns an (index, item) key function into the index-only key a lazy list expects, by looking up
 * the item.
 */
package com.alnemex.android.ui.wallet

class ChatsTabResultItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
