/*
 * Pairs a gallery item with its resolved archive source, or gives null when resolution yields
 * nothing; the resolver is called with the flag set to true.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import kotlin.Pair

private class EditSelectedResolution(private val context: Context) : suspend (SqlChatGalleryItem) -> Pair<SqlChatGalleryItem, ResolvedSqlGalleryArchiveSource>? {
    /**
     * Resolves against the application context, so the result is not tied to the Context passed
     * in.
     */
    override suspend fun invoke(item: SqlChatGalleryItem): Pair<SqlChatGalleryItem, ResolvedSqlGalleryArchiveSource>? {
        return resolveSqlGalleryArchiveSource(context.applicationContext, item, true)?.let { item to it }
    }
}
