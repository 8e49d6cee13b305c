/*
 * Turns an emoji into a pending avatar image for the address and updates the editor state. The
 * image is only staged, so the user still has to save. The write runs through saveEmojiAvatar on
 * the IO dispatcher.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.AlneMexProfileStore

internal suspend fun prepareEmojiAvatar(
    store: AlneMexProfileStore,
    address: String,
    emoji: String,
    context: Context,
    emojiDraft: MutableState<String>,
    pendingAvatarImagePath: MutableState<String>,
    clearAvatarImageOnSave: MutableState<Boolean>,
    isAvatarPreparing: MutableState<Boolean>,
) {
    runCatching { saveEmojiAvatar(store, address, emoji) }
        .onSuccess {
            emojiDraft.value = ""
            // The returned path becomes the pending image, and clearing is switched off so the
            // staged image is kept on save.
            pendingAvatarImagePath.value = it
            clearAvatarImageOnSave.value = false
            Toast.makeText(context, alnemexText("Profilbild vorbereitet. Bitte speichern."), Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            Toast.makeText(context, it.localizedUiError("Profilbild konnte nicht gespeichert werden."), Toast.LENGTH_SHORT).show()
        }
    // Cleared after both success and failure.
    isAvatarPreparing.value = false
}
