package com.alnemex.android.profile

import java.net.URI

private fun AvatarStateV2.acceptsMaterializedKns(
    current: AlneMexRemoteProfileAvatar
): Boolean =
    kind == ProfileAvatarKindV2.Kns &&
        knsUrl == current.knsAvatarUrl &&
        current.knsAvatarAssetId != null &&
        current.knsObservedSha256Hex != null &&
        (knsObservedSha256Hex == null ||
            knsObservedSha256Hex == current.knsObservedSha256Hex)

private fun String.isValidKnsAvatarHttpsUrl(): Boolean =
    runCatching {
        // Malformed input makes URI throw; runCatching turns that into false.
        val uri = URI(this)
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.rawUserInfo == null &&
            !uri.host.isNullOrBlank() &&
            uri.rawFragment == null
    }.getOrDefault(false)
