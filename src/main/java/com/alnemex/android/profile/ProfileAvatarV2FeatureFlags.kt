/*
 * Builds the avatar feature configuration from runtime build config values.
 */
package com.alnemex.android.profile

import com.alnemex.android.config.AlneMexRuntimeBuildConfig

object ProfileAvatarV2FeatureFlags {
    /**
     * The getter creates a new instance on every read, so nothing is cached between reads.
     */
    val buildConfiguration: ProfileAvatarV2FeatureConfiguration
        get() = ProfileAvatarV2FeatureConfiguration(
            receiveEnabled = AlneMexRuntimeBuildConfig.profileAvatarV2ReceiveEnabled,
            advertiseEnabled = AlneMexRuntimeBuildConfig.profileAvatarV2AdvertiseEnabled,
            requestEnabled = AlneMexRuntimeBuildConfig.profileAvatarV2RequestEnabled,
            wallpaperEnabled = AlneMexRuntimeBuildConfig.profileAvatarWallpaperEnabled
        )
}
