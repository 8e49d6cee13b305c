/*
 * Runs the avatar upload inside profileAvatarIoOrNull, so the result may be null.
 */
package com.alnemex.android.profile

private suspend fun profileAvatarPayloadOrNull(asset: AlneMexVisualAsset): String? {
    return profileAvatarIoOrNull {
        uploadAvatarPayload(asset)
    }
}
