package com.alnemex.android.ui.wallet

// Maps a list index to the item key supplied by the caller
class ChatMediaGalleryFileKeyFunction(
    private val key: Function2<Int, SqlChatGalleryItem, Any>,
    private val items: List<SqlChatGalleryItem>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
      // An index outside the items list throws IndexOutOfBoundsException.
      return key.invoke(index, items.get(index))
    }
}
