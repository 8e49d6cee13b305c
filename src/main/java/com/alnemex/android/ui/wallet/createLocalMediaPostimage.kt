/*
 * Builds the timeline's local media postimage from a payload, the attachment's preview bytes and
 * the absolute path of the cached group file.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelineLocalMediaPostimage
import com.alnemex.android.db.prepareTimelineLocalMediaPostimage
import java.io.File

/**
 * Width and height are passed as null when visualDimensions is null, and the result itself may be
 * null.
 */
private suspend fun createLocalMediaPostimage(
    payload: String,
    attachment: SelectedAttachment,
    cachedGroupFile: File,
    visualDimensions: ChatVisualMediaDimensions?
): TimelineLocalMediaPostimage? = prepareTimelineLocalMediaPostimage(
    payload = payload,
    previewBytes = attachment.previewBytes,
    localMediaPath = cachedGroupFile.absolutePath,
    widthPx = visualDimensions?.widthPx,
    heightPx = visualDimensions?.heightPx
)
