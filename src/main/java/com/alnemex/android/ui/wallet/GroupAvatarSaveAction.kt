/*
 * Saves the group avatar image from the given URI with its zoom and offsets on the IO dispatcher,
 * then writes the outcome into Compose state the caller owns. On success the returned path
 * replaces the emoji, the group is marked changed and the editor closes; on failure only the
 * status text changes.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.AlneMexProfileStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implements suspend (CoroutineScope) -> Unit, so an instance can be passed wherever such a
 * suspend lambda is expected; every input is fixed at construction.
 */
internal class GroupAvatarSaveAction(
    private val profileStore: AlneMexProfileStore,
    private val avatarUri: Uri,
    private val zoom: Float,
    private val offsetX: Float,
    private val offsetY: Float,
    private val imagePath: MutableState<String>,
    private val emoji: MutableState<String>,
    private val isDirty: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val showAvatarEditor: MutableState<Boolean>,
    private val pendingAvatarUri: MutableState<Uri?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // Only the save leaves the caller's context; the state updates below run back on the
            // caller's dispatcher.
            withContext(Dispatchers.IO) {
                saveGroupAvatarImage(profileStore, avatarUri, zoom, offsetX, offsetY)
            }
        }.onSuccess { newImagePath ->
            imagePath.value = newImagePath
            // Clearing the emoji lets the new image take its place as the avatar.
            emoji.value = ""
            isDirty.value = true
            status.value = alnemexText("Gruppenbild gespeichert.")
            showAvatarEditor.value = false
            pendingAvatarUri.value = null
        }.onFailure {
            // runCatching also catches CancellationException; rethrowing it keeps the caller's
            // coroutine cancellable instead of reporting a cancelled save as a failed one.
            if (it is CancellationException) throw it
            status.value = alnemexText("Fehler") + ": " + alnemexText("Bild konnte nicht gespeichert werden.")
        }
    }
}
