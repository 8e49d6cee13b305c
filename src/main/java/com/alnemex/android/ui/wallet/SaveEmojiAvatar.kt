/*
 * Moves the store's emoji-to-image save onto the IO dispatcher and returns its string, which
 * callers stage as the pending path.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.profile.AlneMexProfileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveEmojiAvatar(
    store: AlneMexProfileStore,
    address: String,
    emoji: String,
): String = withContext(Dispatchers.IO) {
    store.saveAvatarImageFromEmoji(address, emoji)
}
