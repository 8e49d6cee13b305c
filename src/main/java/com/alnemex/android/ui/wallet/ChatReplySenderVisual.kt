/*
 * Immutable bundle of optional avatar sources and an address for a reply's sender; every field
 * defaults to null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap

data class ChatReplySenderVisual(
    val imagePath: String? = null,
    val avatarUrl: String? = null,
    val emoji: String? = null,
    val senderAddress: String? = null,
    val sqlBitmap: SqlCompactBitmap? = null
)
