/*
 * Returns the stored local path, trimmed, only when it is non-blank and exists accepts it; blank
 * paths never reach exists.
 */
package com.alnemex.android.ui.wallet

internal object AttachmentCachePolicy {
    fun reusableLocalPath(
        state: AttachmentBubbleState?,
        exists: (String) -> Boolean,
    ): String? {
        return state?.localPath
            ?.trim()
            ?.takeIf { it.isNotEmpty() && exists(it) }
    }
}
