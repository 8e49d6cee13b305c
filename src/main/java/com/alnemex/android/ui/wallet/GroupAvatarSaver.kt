/*
 * Saves a cropped group avatar image on the IO dispatcher and reports the outcome through Compose
 * state owned by the caller. The image is stored under an id built from the current time in
 * milliseconds. On success, the returned path becomes the group image, a status message is set,
 * and the editor is closed with its pending URI cleared. On failure, only the status changes, so
 * the editor stays open with its URI for another attempt.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.AlneMexProfileStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveGroupAvatar(
    profileStore: AlneMexProfileStore,
    avatarUri: Uri,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
    groupAvatarImagePath: MutableState<String>,
    groupAvatarEmoji: MutableState<String>,
    groupAvatarStatus: MutableState<String>,
    showAvatarEditor: MutableState<Boolean>,
    pendingAvatarUri: MutableState<Uri?>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            profileStore.saveAvatarImageFromUri(
                avatarId = "group-avatar-${System.currentTimeMillis()}",
                uri = avatarUri,
                zoom = zoom,
                offsetX = offsetX,
                offsetY = offsetY,
            )
        }
    }
        .onSuccess { path ->
            setGroupAvatarImagePath(groupAvatarImagePath, path)
            groupAvatarEmoji.value = ""
            groupAvatarStatus.value = alnemexText("Gruppenbild gespeichert.")
            showAvatarEditor.value = false
            pendingAvatarUri.value = null
        }
        .onFailure {
            // runCatching also catches coroutine cancellation, and rethrowing it lets cancellation
            // propagate instead of showing a save error.
            if (it is CancellationException) throw it
            groupAvatarStatus.value = "${alnemexText("Fehler")}: ${alnemexText("Bild konnte nicht gespeichert werden.")}"
        }
}
