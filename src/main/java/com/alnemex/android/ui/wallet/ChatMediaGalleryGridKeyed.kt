/*
 * Turns a key function that works per item into a lookup by index over items.
 */
package com.alnemex.android.ui.wallet

class ChatMediaGalleryGridKeyed(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
