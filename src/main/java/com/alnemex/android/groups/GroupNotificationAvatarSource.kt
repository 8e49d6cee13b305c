/*
 * Image bytes and emoji selected for a group notification avatar.
 */
package com.alnemex.android.groups

data class GroupNotificationAvatarSource(
    val verifiedImageBytes: ByteArray?,
    val emoji: String?,
)
