package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A local PDF in the fullscreen viewer, one page per pager slot. The poster stands in for the
 * first page until it renders; a tap hides the thumbnail strip and a long press opens the media
 * action, when there is one. Leaving the viewer clears the zoom flag.
 */
@Composable
internal fun ZoomableFullscreenPdf(
    media: ChatFullscreenMedia,
    posterBitmap: Bitmap?,
    onLocalRenderError: () -> Unit,
    onHideThumbnailStrip: () -> Unit,
    onMediaClick: (() -> Unit)?,
    onZoomedChange: (Boolean) -> Unit,
) {
    val pageCount by produceState(initialValue = 1, media.localPath) {
        value = withContext(Dispatchers.IO) { PdfPageCountLoader(media)(this) }.coerceAtLeast(1)
    }
    val pdfPagerState = rememberPagerState { pageCount }
    val zoomedChangeState = rememberUpdatedState(onZoomedChange)
    DisposableEffect(media.localPath) { FullscreenPdfZoomChangeDisposable(zoomedChangeState) }
    val renderFailureState = rememberUpdatedState(onLocalRenderError)
    val pageContent = ZoomableFullscreenPdfPageContent(
        media, pdfPagerState, posterBitmap, onHideThumbnailStrip, { onMediaClick?.invoke() }, renderFailureState, zoomedChangeState,
    )
    VerticalPager(state = pdfPagerState, modifier = Modifier.fillMaxSize()) { page -> pageContent(this, page) }
}
