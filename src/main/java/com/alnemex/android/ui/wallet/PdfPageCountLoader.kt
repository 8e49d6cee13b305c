/*
 * Coroutine body that counts the pages of the PDF file at the media's local path.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CoroutineScope

internal class PdfPageCountLoader(private val media: ChatFullscreenMedia) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(p1: CoroutineScope): Int =
        pdfPageCount(media.localPath)
}
