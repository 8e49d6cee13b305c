/*
 * Groups visible item records with the viewport start and end offsets.
 */
package com.alnemex.android.ui.wallet

data class ChatVisibleItemsSnapshot(
    val items: List<ChatVisibleItemSnapshot>,
    val viewportStartOffset: Int,
    val viewportEndOffset: Int
)
