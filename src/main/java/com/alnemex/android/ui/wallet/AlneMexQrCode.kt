/*
 * Turns text into a QR image and shows it. ZXing encodes the text to a bit matrix, which is copied
 * into an ARGB pixel array and then a Bitmap. Two composables draw such bitmaps with filtering
 * off, so the modules keep hard edges when scaled. The fullscreen dialog encodes its link at 1024
 * pixels once per link value. When encoding fails it omits the image and still shows the title and
 * close button.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alnemex.android.ui.theme.AlneMexNight
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

/** Encodes [text] as a square black-on-white QR bitmap, or null when it can't be encoded. */
internal fun createQrBitmap(text: String, size: Int = 720): Bitmap? {
    val matrix = try {
        // The margin hint of 1 keeps the built-in quiet zone to a single module around the code.
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    } catch (e: WriterException) {
        // Every encoder failure ends as null, so callers need only a null check.
        return null
    } catch (e: IllegalArgumentException) {
        return null
    }
    // Pixels are laid out row by row. For a width of 720, index 1441 gives x = 1441 % 720 = 1 and
    // y = 1441 / 720 = 2.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    // The bitmap takes the matrix's own width and height rather than size, so pixels and
    // dimensions always agree.
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

/** Draws a QR bitmap square and unsmoothed, so its modules stay sharp. */
@Composable
internal fun QrBitmapContent(image: Bitmap) {
    // fillMaxWidth followed by aspectRatio(1f) makes the height equal the width. The null
    // description marks the image as decorative.
    Image(
        bitmap = image.asImageBitmap(),
        contentDescription = null,
        filterQuality = FilterQuality.None,
        modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(12.dp),
    )
}

/** Shows [deepLink] as a QR over the whole screen; a tap outside or the button closes it. */
@Composable
internal fun AlneMexFullscreenQrDialog(
    deepLink: String,
    title: String,
    accessibility: String,
    onDismiss: () -> Unit,
) {
    // Encoding reruns only when deepLink changes, not on every recomposition.
    val bitmap = remember(deepLink) { createQrBitmap(deepLink, 1024) }
    // Turning off the platform width lets the dialog's column fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxSize().background(AlneMexNight).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
            // With a null bitmap this block is skipped, leaving just the title and button.
            bitmap?.let {
                // The white rounded backing plus the 16dp padding adds quiet space around the code
                // on the dark background.
                Box(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp))) {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = accessibility,
                        filterQuality = FilterQuality.None,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(16.dp),
                    )
                }
            }
            // The button calls the same onDismiss as a tap outside, so both paths close the dialog
            // the same way.
            TextButton(onClick = onDismiss) { AlneMexDismissButtonLabel() }
        }
    }
}
