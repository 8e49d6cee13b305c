package com.alnemex.android.ui.wallet

// Content type for a list index; items carry no content type
class ChatMediaGalleryFileItemFunction(
    private val items: List<SqlChatGalleryItem>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
      // The lookup fails on an out-of-range index, as the key function does.
      items.get(index)
      return null
    }
}
