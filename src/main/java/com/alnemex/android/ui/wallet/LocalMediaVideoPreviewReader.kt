package com.alnemex.android.ui.wallet

import java.io.File

private object LocalMediaVideoPreviewReader : (File) -> ByteArray? {
    /**
     * Returns the file's preview bytes, or null, exactly as the reader yields them.
     */
    override fun invoke(p1: File): ByteArray? =
        p1.readVideoPreviewBytesFromFile()

}
