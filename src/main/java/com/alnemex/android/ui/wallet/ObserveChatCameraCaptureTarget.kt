package com.alnemex.android.ui.wallet

import java.io.File

/**
 * Only the target's localFile is observed; its other fields play no part.
 */
internal fun observeChatCameraCaptureTarget(
    target: ChatCameraCaptureTarget
): ChatCameraCaptureFileObservation? =
    observeChatCameraCaptureFile(target.localFile)

// Size and modification time of a non-empty capture file, or null while it is missing or empty.
private fun observeChatCameraCaptureFile(file: File): ChatCameraCaptureFileObservation? {
    val length = file.takeIf { it.isFile }?.length()?.takeIf { it > 0L } ?: return null
    return ChatCameraCaptureFileObservation(sizeBytes = length, modifiedAtMillis = file.lastModified())
}
