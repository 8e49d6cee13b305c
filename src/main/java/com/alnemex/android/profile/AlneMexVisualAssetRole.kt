/*
 * Names the three uses a stored visual asset can serve.
 */
package com.alnemex.android.profile

enum class AlneMexVisualAssetRole {
    LocalProfileAvatar,
    RemoteProfileAvatar,
    ContactWallpaper
}
