/*
 * Supplies the per-page composable for the fullscreen PDF pager and draws each page as a
 * PdfPageImage. It reads the pager's current page and both callback states during composition, so
 * a recomposition picks up replaced callbacks.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ZoomableFullscreenPdfPageContent(
    private val media: ChatFullscreenMedia,
    private val pdfPagerState: PagerState,
    private val sqlPreviewBitmap: Bitmap?,
    private val onTapPdf: () -> Unit,
    private val onLongPressMedia: () -> Unit,
    private val renderFailureState: State<() -> Unit>,
    private val zoomedChangeState: State<(Boolean) -> Unit>,
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(pagerScope: PagerScope, page: Int) {
        // Only the current pager page is marked visible, and only page 0 starts from the stored
        // preview bitmap; for page 3 while page 3 is current, isVisible is true and initialBitmap
        // is null.
        PdfPageImage(
            path = media.localPath,
            pageIndex = page,
            isVisible = page == pdfPagerState.currentPage,
            initialBitmap = if (page == 0) sqlPreviewBitmap else null,
            onRenderFailure = renderFailureState.value,
            onTap = onTapPdf,
            onLongPress = onLongPressMedia,
            onZoomedChange = zoomedChangeState.value,
        )
    }
}
