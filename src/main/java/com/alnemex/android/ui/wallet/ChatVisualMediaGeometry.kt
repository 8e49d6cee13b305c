/*
 * Turns raw media sizes into validated pixel dimensions and uses them to size chat media bubbles.
 * Dimensions come from encoded bytes, content URIs or local files, for images, videos and PDFs.
 * Each reader passes its width and height through chatVisualMediaDimensions, then swaps the axes
 * when EXIF orientation or video rotation turns the picture sideways. The two layout modifiers
 * call chatVisualMediaGeometryPx, which falls back to a 4:3 shape when the source size is missing
 * or rejected. Reader failures are caught and become null, so an attachment hint whose size can't
 * be resolved is returned unchanged.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileInputStream
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Returns null when either side is null or outside 1..65535, or when width divided by height falls
 * outside 0.05..20. For example, 4000x100 has a ratio of 40 and is rejected, while 1920x1080 is
 * accepted.
 */
internal fun chatVisualMediaDimensions(
    widthPx: Int?,
    heightPx: Int?
): ChatVisualMediaDimensions? {
    val width = widthPx?.takeIf { it in 1..65535 } ?: return null
    val height = heightPx?.takeIf { it in 1..65535 } ?: return null
    val aspectRatio = width.toDouble() / height.toDouble()
    if (!aspectRatio.isFinite() || aspectRatio !in 0.05..20.0) {
        return null
    }
    return ChatVisualMediaDimensions(width, height)
}

/**
 * Starts at the full allowed width and derives the height from the aspect ratio. If that height
 * fits, the bubble keeps full width and shrinks its content height. Otherwise the height is capped
 * and the width narrowed. With max width 300, max height 500 and a 1000x2000 source (ratio 0.5),
 * the natural height is 600, so the result is width 250 and content height 500. A 2000x1000 source
 * gives 300x150 instead.
 */
internal fun chatVisualMediaGeometryPx(
    maximumWidthPx: Int,
    maximumContentHeightPx: Int,
    footerHeightPx: Int,
    sourceWidthPx: Int?,
    sourceHeightPx: Int?,
    fallbackWidth: Int = 4,
    fallbackHeight: Int = 3
): ChatVisualMediaGeometryPx {
    val maximumWidth = maximumWidthPx.coerceAtLeast(1)
    var contentHeight = maximumContentHeightPx.coerceAtLeast(1)
    // The default 4x3 fallback always passes validation. A caller-supplied fallback outside the
    // accepted range would make checkNotNull throw IllegalStateException.
    val source = chatVisualMediaDimensions(sourceWidthPx, sourceHeightPx)
        ?: checkNotNull(chatVisualMediaDimensions(fallbackWidth, fallbackHeight))
    val aspectRatio = source.widthPx.toDouble() / source.heightPx.toDouble()
    var width = maximumWidth
    val naturalHeight = (width.toDouble() / aspectRatio).roundToInt().coerceAtLeast(1)
    if (naturalHeight <= contentHeight) {
        contentHeight = naturalHeight
    } else {
        // Rounding could push the width past the limit, so it is clamped back into
        // 1..maximumWidth.
        width = (contentHeight.toDouble() * aspectRatio).roundToInt().coerceIn(1, maximumWidth)
    }
    return ChatVisualMediaGeometryPx(
        widthPx = width,
        contentHeightPx = contentHeight,
        totalHeightPx = footerHeightPx.coerceAtLeast(0) + contentHeight
    )
}

/**
 * Forces the child to an exact width and height, where the height is content plus footer. An
 * unbounded parent width falls back to 390dp.
 */
internal fun Modifier.chatVisualMediaBubbleSize(
    sourceWidthPx: Int?,
    sourceHeightPx: Int?,
    maximumContentHeight: Dp = 500.dp,
    footerHeight: Dp = 46.dp
): Modifier = layout { measurable, constraints ->
    val maximumWidth = (
        if (constraints.hasBoundedWidth) constraints.maxWidth
        else 390.dp.roundToPx()
        ).coerceAtLeast(1)
    val footerHeightPx = footerHeight.roundToPx().coerceAtLeast(0)
    val maximumContentHeightPx = maximumContentHeight.roundToPx()
    // With a bounded height, the footer is taken out of the space before capping the content. For
    // example, maxHeight 400px with a 46px footer leaves 354px, which is below the default 500dp
    // cap at density 1, so 354 is used.
    val availableContentHeight = if (constraints.hasBoundedHeight) {
        min(
            maximumContentHeightPx,
            (constraints.maxHeight - footerHeightPx).coerceAtLeast(1)
        )
    } else {
        maximumContentHeightPx
    }
    val geometry = chatVisualMediaGeometryPx(
        maximumWidthPx = maximumWidth,
        maximumContentHeightPx = availableContentHeight,
        footerHeightPx = footerHeightPx,
        sourceWidthPx = sourceWidthPx,
        sourceHeightPx = sourceHeightPx
    )
    // The lower bound is capped at maximumWidth so coerceIn never receives a minimum above its
    // maximum. That can happen when the width is unbounded, minWidth exceeds the 390dp fallback,
    // and coerceIn would then throw.
    val targetWidth = geometry.widthPx.coerceIn(
        minimumValue = constraints.minWidth.coerceAtMost(maximumWidth),
        maximumValue = maximumWidth
    )
    // The parent's height constraints win over the computed height, so a large minHeight can
    // stretch the bubble past its aspect-derived size.
    val targetHeight = geometry.totalHeightPx.coerceIn(
        minimumValue = constraints.minHeight,
        maximumValue = constraints.maxHeight
    )
    val contentConstraints = Constraints.fixed(
        width = targetWidth,
        height = targetHeight
    )
    val placeable = measurable.measure(contentConstraints)
    layout(placeable.width, placeable.height) {
        placeable.placeRelative(0, 0)
    }
}

/**
 * Width-only variant with no footer. The width is fixed from the geometry, the child keeps the
 * incoming height constraints, and the child's measured height is reported.
 */
internal fun Modifier.chatVisualMediaBubbleWidth(
    sourceWidthPx: Int?,
    sourceHeightPx: Int?,
    maximumContentHeight: Dp = 500.dp
): Modifier = layout { measurable, constraints ->
    val maximumWidth = (
        if (constraints.hasBoundedWidth) constraints.maxWidth
        else 390.dp.roundToPx()
        ).coerceAtLeast(1)
    val geometry = chatVisualMediaGeometryPx(
        maximumWidthPx = maximumWidth,
        maximumContentHeightPx = maximumContentHeight.roundToPx().coerceAtLeast(1),
        footerHeightPx = 0,
        sourceWidthPx = sourceWidthPx,
        sourceHeightPx = sourceHeightPx
    )
    val targetWidth = geometry.widthPx.coerceIn(
        minimumValue = constraints.minWidth.coerceAtMost(maximumWidth),
        maximumValue = maximumWidth
    )
    val childConstraints = constraints.copy(
        minWidth = targetWidth,
        maxWidth = targetWidth
    )
    val placeable = measurable.measure(childConstraints)
    // The reported width is targetWidth, which the child was constrained to exactly.
    layout(targetWidth, placeable.height) {
        placeable.placeRelative(0, 0)
    }
}

/**
 * Null or empty input returns null without decoding. A bounds-only decode reads the header without
 * allocating pixels. If the bytes can't be decoded, outWidth and outHeight stay at -1 and
 * validation returns null.
 */
internal fun chatVisualMediaDimensionsFromEncodedBytes(
    bytes: ByteArray?
): ChatVisualMediaDimensions? {
    if (bytes == null || bytes.isEmpty()) return null
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeByteArray(
        bytes,
        0,
        bytes.size,
        options
    )
    return chatVisualMediaDimensions(
        widthPx = options.outWidth,
        heightPx = options.outHeight
    )
}

/**
 * Leaves the hint as it is when it already holds valid dimensions or when resolution fails.
 * Otherwise it returns a copy with the resolved width and height.
 */
internal fun ChatAttachmentPreparationHint.withResolvedVisualDimensions(
    context: Context,
    uri: Uri
): ChatAttachmentPreparationHint {
    if (chatVisualMediaDimensions(visualWidthPx, visualHeightPx) != null) return this
    val resolved = resolveChatVisualMediaDimensions(
        context = context,
        uri = uri,
        mimeType = mimeType,
        fileName = fileName
    ) ?: return this
    return copy(
        visualWidthPx = resolved.widthPx,
        visualHeightPx = resolved.heightPx
    )
}

/**
 * Same short-circuit as the URI variant, but reads from a local file.
 */
internal fun ChatAttachmentPreparationHint.withResolvedVisualDimensions(
    file: File
): ChatAttachmentPreparationHint {
    if (chatVisualMediaDimensions(visualWidthPx, visualHeightPx) != null) return this
    val resolved = resolveChatVisualMediaDimensions(
        file = file,
        mimeType = mimeType,
        fileName = fileName
    ) ?: return this
    return copy(
        visualWidthPx = resolved.widthPx,
        visualHeightPx = resolved.heightPx
    )
}

/**
 * Checked in order: an image MIME prefix first, then video, then PDF. Only the video and PDF
 * checks also consider the file name, and any other type yields null.
 */
private fun resolveChatVisualMediaDimensions(
    context: Context,
    uri: Uri,
    mimeType: String,
    fileName: String?
): ChatVisualMediaDimensions? = when {
    mimeType.startsWith("image/", ignoreCase = true) -> {
        resolveImageDimensions(context, uri)
    }
    isChatVideoAttachment(mimeType, fileName) -> resolveVideoDimensions(context, uri)
    isPdfAttachment(mimeType, fileName) -> resolvePdfDimensions(context, uri)
    else -> null
}

private fun resolveChatVisualMediaDimensions(
    file: File,
    mimeType: String,
    fileName: String?
): ChatVisualMediaDimensions? {
    // Reading the canonical file can throw, which yields null here. Missing, empty or unreadable
    // files and directories also return null before any decoder runs.
    val canonicalFile = runCatching { file.canonicalFile }.getOrNull()
        ?: return null
    if (!canonicalFile.isFile || !canonicalFile.canRead() || canonicalFile.length() <= 0L) {
        return null
    }
    return when {
        mimeType.startsWith("image/", ignoreCase = true) -> {
            resolveImageDimensions(canonicalFile)
        }
        isChatVideoAttachment(mimeType, fileName) -> resolveVideoDimensions(canonicalFile)
        isPdfAttachment(mimeType, fileName) -> resolvePdfDimensions(canonicalFile)
        else -> null
    }
}

/**
 * Opens the URI twice because the bounds decode consumes the first stream, so EXIF is read from a
 * fresh one. A missing stream or orientation tag counts as normal orientation, and any exception
 * yields null.
 */
private fun resolveImageDimensions(
    context: Context,
    uri: Uri
): ChatVisualMediaDimensions? = runCatching {
    val resolver = context.contentResolver
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    resolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, options)
    }
    // Invalid bounds return early, so the second stream is never opened.
    var dimensions = chatVisualMediaDimensions(options.outWidth, options.outHeight)
        ?: return@runCatching null
    val orientation = resolver.openInputStream(uri)?.use { input ->
        ExifInterface(input).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
    } ?: ExifInterface.ORIENTATION_NORMAL
    // These EXIF orientations display the image with width and height swapped.
    val swapsAxes = orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
        orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
        orientation == ExifInterface.ORIENTATION_TRANSVERSE ||
        orientation == ExifInterface.ORIENTATION_ROTATE_270
    // For example, a 4000x3000 photo tagged ROTATE_90 is reported as 3000x4000.
    if (swapsAxes) {
        dimensions = ChatVisualMediaDimensions(
            widthPx = dimensions.heightPx,
            heightPx = dimensions.widthPx
        )
    }
    dimensions
}.getOrNull()

private fun resolveImageDimensions(
    file: File
): ChatVisualMediaDimensions? = runCatching {
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeFile(file.absolutePath, options)
    var dimensions = chatVisualMediaDimensions(options.outWidth, options.outHeight)
        ?: return@runCatching null
    // If opening the stream fails, the exception is caught by runCatching and the whole call
    // yields null.
    val orientation = FileInputStream(file).use { input ->
        ExifInterface(input).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
    }
    val swapsAxes = orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
        orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
        orientation == ExifInterface.ORIENTATION_TRANSVERSE ||
        orientation == ExifInterface.ORIENTATION_ROTATE_270
    if (swapsAxes) {
        dimensions = ChatVisualMediaDimensions(
            widthPx = dimensions.heightPx,
            heightPx = dimensions.widthPx
        )
    }
    dimensions
}.getOrNull()

/**
 * Reads the stored frame size, then corrects for rotation metadata. The finally block releases the
 * retriever even when the early return inside runCatching is taken.
 */
private fun resolveVideoDimensions(
    context: Context,
    uri: Uri
): ChatVisualMediaDimensions? = runCatching {
    val metadata = MediaMetadataRetriever()
    try {
        metadata.setDataSource(context, uri)
        val width = metadata
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull()
        val height = metadata
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull()
        var dimensions = chatVisualMediaDimensions(width, height)
            ?: return@runCatching null
        // The rotation is normalized into 0..359: "-90" gives -90 after rem, then 270, so
        // 1920x1080 becomes 1080x1920. A missing or non-numeric value gives null and no swap.
        val rotation = metadata
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            ?.toIntOrNull()
            ?.rem(360)
            ?.let { if (it < 0) it + 360 else it }
        if (rotation == 90 || rotation == 270) {
            dimensions = ChatVisualMediaDimensions(
                widthPx = dimensions.heightPx,
                heightPx = dimensions.widthPx
            )
        }
        dimensions
    } finally {
        metadata.release()
    }
}.getOrNull()

private fun resolveVideoDimensions(
    file: File
): ChatVisualMediaDimensions? = runCatching {
    val metadata = MediaMetadataRetriever()
    try {
        metadata.setDataSource(file.absolutePath)
        val width = metadata
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull()
        val height = metadata
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull()
        var dimensions = chatVisualMediaDimensions(width, height)
            ?: return@runCatching null
        val rotation = metadata
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            ?.toIntOrNull()
            ?.rem(360)
            ?.let { if (it < 0) it + 360 else it }
        if (rotation == 90 || rotation == 270) {
            dimensions = ChatVisualMediaDimensions(
                widthPx = dimensions.heightPx,
                heightPx = dimensions.widthPx
            )
        }
        dimensions
    } finally {
        metadata.release()
    }
}.getOrNull()

/**
 * Uses the first page's size as reported by PdfRenderer, which is in points rather than pixels. A
 * null descriptor or a document with no pages yields null, and each resource is closed by use.
 */
private fun resolvePdfDimensions(
    context: Context,
    uri: Uri
): ChatVisualMediaDimensions? = runCatching {
    context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            if (renderer.pageCount <= 0) {
                null
            } else {
                renderer.openPage(0).use { page ->
                    chatVisualMediaDimensions(page.width, page.height)
                }
            }
        }
    }
}.getOrNull()

private fun resolvePdfDimensions(
    file: File
): ChatVisualMediaDimensions? = runCatching {
    // If the file can't be opened, the exception is caught by runCatching, which returns null.
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            if (renderer.pageCount <= 0) {
                null
            } else {
                renderer.openPage(0).use { page ->
                    chatVisualMediaDimensions(page.width, page.height)
                }
            }
        }
    }
}.getOrNull()
