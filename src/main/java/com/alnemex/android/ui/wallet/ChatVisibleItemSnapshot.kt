/*
 * Holds one visible list item's key together with its offset and size.
 */
package com.alnemex.android.ui.wallet

data class ChatVisibleItemSnapshot(
    val key: String,
    val offset: Int,
    val size: Int
)
