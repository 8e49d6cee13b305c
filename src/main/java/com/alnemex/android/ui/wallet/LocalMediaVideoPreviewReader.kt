package com.alnemex.android.ui.wallet

import java.io.File
import com.alnemex.android.db.compactVideoFile

private object LocalMediaVideoPreviewReader : (File) -> ByteArray? {
    /**
     * Returns the file's preview bytes, or null, exactly as the reader yields them.
     */
    override fun invoke(p1: File): ByteArray? =
        p1.readVideoPreviewBytesFromFile()

}

/** The video's first frame as a compact JPEG, or null when no frame can be read. */
internal fun File.readVideoPreviewBytesFromFile(): ByteArray? = compactVideoFile()
