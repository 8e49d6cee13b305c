/*
 * One gallery grid row: a stable key plus its item indices.
 */
package com.alnemex.android.ui.wallet

data class SqlChatGalleryPreparedGridRow(
    val stableKey: String,
    val itemIndices: List<Int>,
)
