/*
 * Exposes build-time settings as typed values, each read once from one named BuildConfig field
 * when this object initializes. The fields cover fast push, group feeds, invites, profile avatars
 * and relay endpoints. Strings such as URL lists and JSON are kept raw here.
 */
package com.alnemex.android.config

import com.alnemex.android.BuildConfig

internal object AlneMexRuntimeBuildConfig {
    /**
     * Reading by reflection rather than referencing BuildConfig fields directly lets a build
     * variant omit fields: a missing or mistyped one becomes false, an empty string, or the
     * supplied fallback.
     */
    private val reader = AlneMexBuildConfigRuntimeReader(BuildConfig::class.java)

    val fastPushEnabled: Boolean = reader.boolean("ALNEMEX_FAST_PUSH_ENABLED")
    /**
     * An absent field leaves a URL or token empty, so these strings may be blank.
     */
    val fastPushBaseUrl: String = reader.string("ALNEMEX_FAST_PUSH_BASE_URL")
    val fastPushSharedToken: String = reader.string("ALNEMEX_FAST_PUSH_SHARED_TOKEN")
    val groupsFastFeedEnabled: Boolean = reader.boolean("ALNEMEX_GROUPS_V2_FAST_FEED_ENABLED")
    val groupsPublicJoinCodesEnabled: Boolean = reader.boolean("ALNEMEX_GROUPS_V2_PUBLIC_JOIN_CODES_ENABLED")
    val groupsFastFeedBaseUrl: String = reader.string("ALNEMEX_GROUPS_FAST_FEED_BASE_URL")
    val groupsFastFeedSharedToken: String = reader.string("ALNEMEX_GROUPS_FAST_FEED_SHARED_TOKEN")
    val contactInviteV2Enabled: Boolean = reader.boolean("ALNEMEX_CONTACT_INVITE_V2_ENABLED")
    val inviteEnabled: Boolean = reader.boolean("ALNEMEX_INVITE_ENABLED")
    val inviteLinksBaseUrl: String = reader.string("ALNEMEX_INVITE_LINKS_BASE_URL")
    val inviteLinksSharedToken: String = reader.string("ALNEMEX_INVITE_LINKS_SHARED_TOKEN")
    val lockedFeatures: String = reader.string("ALNEMEX_LOCKED_FEATURES")
    val supportAddress: String = reader.string("ALNEMEX_SUPPORT_ADDRESS")
    val profileAvatarV2ReceiveEnabled: Boolean = reader.boolean("ALNEMEX_PROFILE_AVATAR_V2_RECEIVE_ENABLED")
    val profileAvatarV2AdvertiseEnabled: Boolean = reader.boolean("ALNEMEX_PROFILE_AVATAR_V2_ADVERTISE_ENABLED")
    val profileAvatarV2RequestEnabled: Boolean = reader.boolean("ALNEMEX_PROFILE_AVATAR_V2_REQUEST_ENABLED")
    val profileAvatarWallpaperEnabled: Boolean = reader.boolean("ALNEMEX_PROFILE_AVATAR_WALLPAPER_ENABLED")
    val relayBaseUrl: String = reader.string("ALNEMEX_RELAY_BASE_URL")
    val relayBaseUrls: String = reader.string("ALNEMEX_RELAY_BASE_URLS")
    val relayEndpointsJson: String = reader.string("ALNEMEX_RELAY_ENDPOINTS_JSON")
    val relayUsername: String = reader.string("ALNEMEX_RELAY_USERNAME")
    val relayPassword: String = reader.string("ALNEMEX_RELAY_PASSWORD")
    /**
     * A missing field gives 7 days, and values below 1, such as 0 or -3, are raised to 1.
     */
    val relayRetentionDays: Int = reader.int(
        name = "ALNEMEX_RELAY_RETENTION_DAYS",
        fallback = 7,
    ).coerceAtLeast(1)
}
