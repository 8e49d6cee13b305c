/*
 * Shows one local image full screen. It decodes the image off the main thread, showing the poster
 * or a spinner until the decode finishes, and zooms on double tap. The image and zoom state are
 * keyed by the file path, so moving to another file resets both. The tap callbacks are read
 * through rememberUpdatedState, so gesture detection does not restart when the caller passes new
 * lambdas. Each decode is limited in size before it is loaded into memory.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
 * A local image in the fullscreen viewer. The poster shows until the file is decoded; a file that
 * cannot be decoded calls onLocalImageDecodeError. Only an interactive page takes taps: a tap hides
 * the thumbnail strip, a long press opens the media action, a double tap toggles a 2.5x zoom.
 */
@Composable
internal fun ZoomableFullscreenImage(
    media: ChatFullscreenMedia,
    posterBitmap: Bitmap?,
    interactive: Boolean,
    onLocalImageDecodeError: () -> Unit,
    onHideThumbnailStrip: () -> Unit,
    onMediaClick: (() -> Unit)?,
    onZoomedChange: (Boolean) -> Unit,
) {
    // A new path starts again from the poster at scale 1; the poster seen at that moment becomes
    // the first image.
    var bitmap by remember(media.localPath) { mutableStateOf(posterBitmap) }
    var scale by remember(media.localPath) { mutableFloatStateOf(1f) }
    // This is held as State so the effect and the gesture block always call the latest callback.
    val zoomedChangeState = rememberUpdatedState(onZoomedChange)
    val currentOnHide by rememberUpdatedState(onHideThumbnailStrip)
    val currentOnMediaClick by rememberUpdatedState(onMediaClick)
    DisposableEffect(media.localPath) { FullscreenImageZoomChangeDisposable(zoomedChangeState) }
    LaunchedEffect(media.localPath) {
        val decoded = withContext(Dispatchers.IO) { decodeFullscreenImage(media.localPath) }
        // On a decode failure, the poster stays on screen, or the spinner if there is no poster.
        if (decoded != null) bitmap = decoded else onLocalImageDecodeError()
    }
    val gestures = if (interactive) {
        // Keyed on the path, gesture detection restarts for a new file and not on each
        // recomposition.
        Modifier.pointerInput(media.localPath) {
            detectTapGestures(
                onTap = { currentOnHide() },
                onLongPress = { currentOnMediaClick?.invoke() },
                onDoubleTap = {
                    scale = if (scale > 1f) 1f else 2.5f
                    zoomedChangeState.value(scale > 1f)
                },
            )
        }
    } else {
        // A non-interactive page adds no gesture handling.
        Modifier
    }
    Box(modifier = Modifier.fillMaxSize().then(gestures), contentAlignment = Alignment.Center) {
        val shown = bitmap
        if (shown != null) {
            Image(
                bitmap = shown.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().graphicsLayer(scaleX = scale, scaleY = scale),
            )
        } else {
            CircularProgressIndicator()
        }
    }
}

/** Decodes the file at most 2048 px on its longer side; null when it is no image. */
private fun decodeFullscreenImage(path: String): Bitmap? = runCatching {
    // The first pass reads only the dimensions and allocates no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    // A file that is not an image leaves the dimensions at zero or below, which gives null.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
    var sample = 1
    // The sample size doubles until the longer side fits. For example, a 5000x3000 image takes 1,
    // 2 and then 4, since 5000/4 = 1250, and decodes to about 1250x750.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
    BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
}.getOrNull()
