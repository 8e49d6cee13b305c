/*
 * Marks contact invite, contact invite link and group join targets as needing the chats surface.
 */
@file:JvmName("AlneMexDeepLinkRouterKt")

package com.alnemex.android.deeplink

internal fun AlneMexDeepLinkTarget.requiresChatsSurface(): Boolean =
    this is AlneMexDeepLinkTarget.ContactInvite ||
        this is AlneMexDeepLinkTarget.ContactInviteLink ||
        this is AlneMexDeepLinkTarget.GroupJoin
