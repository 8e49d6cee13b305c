/*
 * Wraps renderQuotedImageThumbnailBytes as a function value that takes nullable bytes, a file and
 * a string.
 */
package com.alnemex.android.ui.wallet

import java.io.File

private object LocalImageReplyThumbnailRenderer : (ByteArray?, File?, String?) -> ByteArray? {
    override fun invoke(p1: ByteArray?, p2: File?, p3: String?): ByteArray? =
        renderQuotedImageThumbnailBytes(p1, p2, p3)

}
