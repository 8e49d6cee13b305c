/*
 * Decides whether a push type should open a chat by matching the trimmed, lowercased type against
 * a fixed set of message kinds.
 */
package com.alnemex.android.push

import java.util.Locale

object AlneMexPushDeepLinkChatPolicy {
    private val chatTypes = setOf(
        "text",
        "contextual",
        "payment",
        "audio",
        "voice",
        "image",
        "photo",
        "video",
        "file",
        "pdf",
        "media",
    )

    fun shouldOpenChat(
        type: String,
        identityMaterializationEnabled: Boolean,
    ): Boolean =
        type.trim().lowercase(Locale.US) in chatTypes
}
