package com.alnemex.android.profile

import com.alnemex.android.chat.AlneMexRelayMediaClient

// Remaining upload options are left at their defaults.
internal suspend fun uploadAvatarPayload(asset: AlneMexVisualAsset): String {
    // Any MIME type other than image/png gets the .jpg file name.
    return AlneMexRelayMediaClient().uploadFileReferencePayloadFromFile(
        fileName = if (asset.mimeType == "image/png") {
            "profile-avatar-v2.png"
        } else {
            "profile-avatar-v2.jpg"
        },
        mimeType = asset.mimeType,
        file = asset.file,
        sizeBytes = asset.sizeBytes,
    )
}
