/*
 * Lists gateable features, each with a lowercase key checked against locked settings.
 */
package com.alnemex.android.features

enum class AlneMexFeature(val key: String) {
    Groups("groups"),
    ProfileAvatarBroadcast("profile-avatar-broadcast"),
    ContactInviteV2("contact-invite-v2"),
}
