/*
 * Pairs a gallery item's stable key with its retained compact bitmap thumbnail.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap

internal data class ChatMediaGalleryRetainedThumbnail(
    val stableKey: String,
    val compactBitmap: SqlCompactBitmap,
)
