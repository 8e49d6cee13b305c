/*
 * Holds four avatar feature switches and decides whether advertising, requesting or answering is
 * permitted. Each check also requires the caller to confirm exact peer capability.
 */
package com.alnemex.android.profile

data class ProfileAvatarV2FeatureConfiguration(
    val receiveEnabled: Boolean,
    val advertiseEnabled: Boolean,
    val requestEnabled: Boolean,
    val wallpaperEnabled: Boolean
) {
    fun canAdvertiseTo(exactCapabilityConfirmed: Boolean): Boolean =
        advertiseEnabled && exactCapabilityConfirmed

    fun canRequestFrom(exactCapabilityConfirmed: Boolean): Boolean =
        receiveEnabled && requestEnabled && exactCapabilityConfirmed

    /**
     * Same condition as canRequestFrom; wallpaperEnabled is read by none of these checks.
     */
    fun canAnswerRequest(exactCapabilityConfirmed: Boolean): Boolean =
        receiveEnabled && requestEnabled && exactCapabilityConfirmed
}
