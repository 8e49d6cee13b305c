/*
 * Runs the legacy emoji avatar migration for the active address with the application context,
 * catching and dropping any exception it throws, cancellation included.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.profile.AlneMexProfileStore

internal suspend fun migrateLegacyProfileAvatar(context: Context, activeAddress: String?) {
    runCatching {
        AlneMexProfileStore(context.applicationContext, activeAddress)
            .migrateLegacyEmojiAvatarIfNeeded(activeAddress)
    }
}
