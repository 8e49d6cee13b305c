/*
 * Builds a notification large icon from the owner's resolved avatar: a decodable thumbnail file
 * first, then an emoji bitmap, then a text bitmap from the resolved fallback text or the given
 * label.
 */
package com.alnemex.android.push

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.alnemex.android.profile.AlneMexProfileAvatarResolver

suspend fun notificationLargeIcon(
    avatarOwner: String?,
    fallbackLabel: String,
    context: Context,
): Bitmap? {
    // A null owner or a failed resolution skips to the label-based fallbacks.
    val resolved = avatarOwner?.let {
        runCatching {
            AlneMexProfileAvatarResolver(context.applicationContext).resolveRemote(
                stableOwnerAddress = it,
                fallbackLabel = fallbackLabel,
            )
        }.getOrNull()
    }
    resolved?.thumbnailPath
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() }
        ?.let { return it }
    return AlneMexNotificationPresenter.emojiAvatarBitmap(resolved?.emoji)
        ?: AlneMexNotificationPresenter.textAvatarBitmap(resolved?.fallbackText ?: fallbackLabel)
}
