/*
 * Resolves a fullscreen gallery item into chat media for display by delegating to the shared SQL
 * gallery resolver.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.db.AlneMexDatabase

/**
 * The media being shown is passed as the resolver's current value, and exportEnabled is passed
 * through unchanged.
 */
internal suspend fun resolveGalleryItemMedia(
    context: Context,
    contentDatabase: AlneMexDatabase,
    attachmentController: ChatAttachmentController,
    media: ChatFullscreenMedia,
    item: FullscreenSqlGalleryItem,
    exportEnabled: Boolean
): ChatFullscreenMedia? =
    resolveFullscreenSqlGalleryItem(
        context = context,
        contentDatabase = contentDatabase,
        attachmentController = attachmentController,
        current = media,
        item = item,
        exportEnabled = exportEnabled
    )
