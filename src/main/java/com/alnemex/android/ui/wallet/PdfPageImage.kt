/*
 * Shows one page as a bitmap and handles tap, long-press and double-tap zoom. Bitmap and scale are
 * remembered per path and page, so moving to another page starts again from its initialBitmap at
 * scale 1. Rendering runs in an effect on the IO dispatcher each time the page becomes visible,
 * and its result replaces whatever is shown.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One PDF page. The initial bitmap shows until the visible page is rendered; a render that fails
 * with nothing to show calls onRenderFailure. A double tap toggles a 2.5x zoom.
 */
@Composable
internal fun PdfPageImage(
    path: String,
    pageIndex: Int,
    isVisible: Boolean,
    initialBitmap: Bitmap?,
    onRenderFailure: () -> Unit,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onZoomedChange: (Boolean) -> Unit,
) {
    // Keyed on path and page only, so a new initialBitmap for the same page does not replace a
    // bitmap already held.
    var bitmap by remember(path, pageIndex) { mutableStateOf(initialBitmap) }
    var scale by remember(path, pageIndex) { mutableFloatStateOf(1f) }
    // The gesture handler is installed once per path and page. It reads the newest callbacks
    // through these states instead of restarting detection.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val currentOnZoomedChange by rememberUpdatedState(onZoomedChange)
    // isVisible is a key, so leaving the screen cancels a render still running, and each return
    // renders the page again.
    LaunchedEffect(path, pageIndex, isVisible) {
        if (!isVisible) return@LaunchedEffect
        val rendered = withContext(Dispatchers.IO) {
            runCatching { loadPdfPageImage(path, pageIndex) }.getOrNull()
        }
        // If a render fails while a bitmap is already shown, that bitmap is kept and nothing is
        // reported.
        if (rendered != null) bitmap = rendered else if (bitmap == null) onRenderFailure()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(path, pageIndex) {
                // A double tap toggles the scale: 1 becomes 2.5 and reports true, and 2.5 becomes
                // 1 and reports false.
                detectTapGestures(
                    onTap = { currentOnTap() },
                    onLongPress = { currentOnLongPress() },
                    onDoubleTap = {
                        scale = if (scale > 1f) 1f else 2.5f
                        currentOnZoomedChange(scale > 1f)
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        val shown = bitmap
        if (shown != null) {
            Image(
                bitmap = shown.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(scaleX = scale, scaleY = scale),
            )
        } else {
            // The spinner stays until a bitmap exists, including after onRenderFailure has been
            // called.
            CircularProgressIndicator()
        }
    }
}
