/*
 * Turns a content-type function that works per item into a lookup by index over items.
 */
package com.alnemex.android.ui.wallet

class ChatMediaGalleryGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
