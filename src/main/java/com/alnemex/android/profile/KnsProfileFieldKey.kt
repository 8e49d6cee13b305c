/*
 * Lists the writable profile keys. Each carries a rawName sent as "key" by buildAddProfilePayload,
 * a display name and a maximum length.
 */
package com.alnemex.android.profile

enum class KnsProfileFieldKey(
    val rawName: String,
    val displayName: String,
    val maxLength: Int,
) {
    RedirectUrl("redirectUrl", "Redirect", 2048),
    AvatarUrl("avatarUrl", "Avatar", 2048),
    BannerUrl("bannerUrl", "Banner", 2048),
    Bio("bio", "Bio", 300),
    X("x", "X", 64),
    Website("website", "Website", 2048),
    Telegram("telegram", "Telegram", 64),
    Discord("discord", "Discord", 128),
    ContactEmail("contactEmail", "Email", 254),
    Github("github", "GitHub", 64),
}
