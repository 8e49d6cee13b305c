/*
 * Wraps a single archive source value in its own named type.
 */
package com.alnemex.android.ui.wallet

internal data class ResolvedSqlGalleryArchiveSource(
    val source: ChatComposerAttachmentArchiveSource
)
