/*
 * Content-type lambda for a lazy list: it indexes the item, then returns null.
 */
package com.alnemex.android.ui.wallet

class ChatsTabResultItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
