/*
 * Pairs a camera capture target with whether that capture reported success.
 */
package com.alnemex.android.ui.wallet

data class ProcessOwnedCameraCapture(
    val target: ChatCameraCaptureTarget,
    val reportedSuccess: Boolean,
)
