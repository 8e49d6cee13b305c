/*
 * Mutable process-wide slots for camera capture and media-pick callbacks, null when unset.
 */
package com.alnemex.android.ui.wallet

object ChatCameraCaptureBridge {
    var capture: ((Boolean) -> Unit)? = null
    var captureGroup: ((Boolean) -> Unit)? = null
    var pickDeviceMedia: (() -> Unit)? = null
}
