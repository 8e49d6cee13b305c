/*
 * Pairs a gallery item with its resolved archive source for sending, or gives null; the resolver
 * is called with the flag set to false.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import kotlin.Pair

internal class SendSelectedResolution(private val context: Context) : suspend (SqlChatGalleryItem) -> Pair<SqlChatGalleryItem, ResolvedSqlGalleryArchiveSource>? {
    override suspend fun invoke(item: SqlChatGalleryItem): Pair<SqlChatGalleryItem, ResolvedSqlGalleryArchiveSource>? {
        // A null result from the resolver becomes a null pair, which lets callers use mapNotNull.
        return resolveSqlGalleryArchiveSource(context.applicationContext, item, false)?.let { item to it }
    }
}
