package com.alnemex.android.ui.wallet

/**
 * Only the target's localFile is observed; its other fields play no part.
 */
internal fun observeChatCameraCaptureTarget(
    target: ChatCameraCaptureTarget
): ChatCameraCaptureFileObservation =
    observeChatCameraCaptureFile(target.localFile)
