package com.alnemex.android.ui.wallet

import com.alnemex.android.db.compactEncodedImage
import com.alnemex.android.db.compactImageFile
import com.alnemex.android.db.compactVideoFile
import java.io.File

/**
 * The compact thumbnail of a quoted image or video: from its preview bytes when they decode, else
 * from the local file by its MIME type; null when neither gives one.
 */
internal fun renderQuotedImageThumbnailBytes(previewBytes: ByteArray?, file: File?, mimeType: String?): ByteArray? =
    previewBytes?.compactEncodedImage()
        ?: file?.takeIf { it.isFile }?.let {
            if (mimeType?.startsWith("video/", ignoreCase = true) == true) it.compactVideoFile() else it.compactImageFile()
        }
