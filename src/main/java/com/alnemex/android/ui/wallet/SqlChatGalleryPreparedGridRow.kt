package com.alnemex.android.ui.wallet

/**
 * One grid row: its stableKey and the item indices it holds.
 */
internal data class SqlChatGalleryPreparedGridRow(
    val stableKey: String,
    val itemIndices: List<Int>,
)
