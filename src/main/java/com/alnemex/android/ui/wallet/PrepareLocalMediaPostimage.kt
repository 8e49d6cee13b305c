/*
 * Holds the inputs for one local media postimage and, when invoked, builds it with
 * prepareTimelineLocalMediaPostimage, using the cached file's absolute path as the local media
 * path.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.db.prepareTimelineLocalMediaPostimage
import java.io.File

private class PrepareLocalMediaPostimage(
    private val payload: String,
    private val stablePreviewBytes: ByteArray,
    private val cachedFile: File,
    private val visualDimensions: ChatVisualMediaDimensions?,
) : Function0<TimelineLocalMediaPostimage?> {
    /**
     * Missing visual dimensions pass null for both width and height.
     */
    override operator fun invoke(): TimelineLocalMediaPostimage? =
        prepareTimelineLocalMediaPostimage(
            payload = payload,
            previewBytes = stablePreviewBytes,
            localMediaPath = cachedFile.absolutePath,
            widthPx = visualDimensions?.widthPx,
            heightPx = visualDimensions?.heightPx,
        )
}
