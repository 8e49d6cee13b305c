package com.alnemex.android.ui.wallet

/**
 * Returns the stableKey of a prepared grid row, for use as a key selector.
 */
internal object ChatMediaGalleryGridStableKey : (SqlChatGalleryPreparedGridRow) -> String {
    override operator fun invoke(row: SqlChatGalleryPreparedGridRow): String = row.stableKey
}
