/*
 * Uploads the avatar file through a new relay media client and returns the payload string that the
 * client produces.
 */
package com.alnemex.android.profile

import com.alnemex.android.chat.AlneMexRelayMediaClient

// The remaining upload options are left empty.
internal suspend fun uploadAvatarPayload(asset: AlneMexVisualAsset): String {
    return AlneMexRelayMediaClient().uploadFileReferencePayloadFromFile(
        fileName = if (asset.mimeType == "image/png") {
            "profile-avatar-v2.png"
        } else {
            "profile-avatar-v2.jpg"
        },
        mimeType = asset.mimeType,
        sourceFile = asset.file,
        sizeBytes = asset.sizeBytes,
        caption = "",
        durationSeconds = null,
        waveformBars = null,
        qualityTier = null,
        onProgress = {},
    )
}
