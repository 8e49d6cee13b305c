/*
 * Runs the store's URI image save, with zoom and offsets, on the IO dispatcher so the calling
 * thread is not blocked, and returns its string result.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri
import com.alnemex.android.profile.AlneMexProfileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveUriAvatar(
    store: AlneMexProfileStore,
    address: String,
    avatarUri: Uri,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
): String = withContext(Dispatchers.IO) {
    store.saveAvatarImageFromUri(address, avatarUri, zoom, offsetX, offsetY)
}
