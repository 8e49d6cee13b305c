/*
 * A second function value that passes its three nullable arguments straight to
 * renderQuotedImageThumbnailBytes and returns its bytes.
 */
package com.alnemex.android.ui.wallet

import java.io.File

private object LocalMediaReplyThumbnailRenderer : (ByteArray?, File?, String?) -> ByteArray? {
    override fun invoke(p1: ByteArray?, p2: File?, p3: String?): ByteArray? =
        renderQuotedImageThumbnailBytes(p1, p2, p3)

}
