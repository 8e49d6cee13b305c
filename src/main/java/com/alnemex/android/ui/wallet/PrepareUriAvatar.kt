/*
 * Crops a picked image URI with the given zoom and offsets, stages the result as the pending
 * avatar for the address, and closes the editor on success. On failure only a toast reports the
 * error, and the editor and its URI stay as they were. The write runs through saveUriAvatar on the
 * IO dispatcher.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.AlneMexProfileStore

internal suspend fun prepareUriAvatar(
    store: AlneMexProfileStore,
    address: String,
    avatarUri: Uri,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
    context: Context,
    emojiDraft: MutableState<String>,
    pendingAvatarImagePath: MutableState<String>,
    clearAvatarImageOnSave: MutableState<Boolean>,
    showAvatarEditor: MutableState<Boolean>,
    pendingAvatarUri: MutableState<Uri?>,
    isAvatarPreparing: MutableState<Boolean>,
) {
    runCatching { saveUriAvatar(store, address, avatarUri, zoom, offsetX, offsetY) }
        .onSuccess {
            emojiDraft.value = ""
            pendingAvatarImagePath.value = it
            clearAvatarImageOnSave.value = false
            // Closing the editor and dropping the picked URI happen only after a successful save.
            showAvatarEditor.value = false
            pendingAvatarUri.value = null
            Toast.makeText(context, alnemexText("Profilbild vorbereitet. Bitte speichern."), Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            Toast.makeText(context, it.localizedUiError("Profilbild konnte nicht gespeichert werden."), Toast.LENGTH_SHORT).show()
        }
    // Cleared on either outcome, since runCatching absorbs the error.
    isAvatarPreparing.value = false
}
