/*
 * Uploads a chosen image as the KNS avatar for one asset while updating Compose state: a busy
 * flag, a status text and the avatar URL draft. On success the returned URL only fills the draft,
 * and the status text says that saving is what writes it to KNS.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.KnsProfileImageUploadType
import com.alnemex.android.profile.KnsProfileManagementService

internal class KnsAvatarUploadLambda(
    private val isKnsManagementBusy: MutableState<Boolean>,
    private val knsManagementStatus: MutableState<String>,
    private val knsManagementService: KnsProfileManagementService,
    private val assetId: String,
    private val uri: Uri,
    private val knsAvatarUrlDraft: MutableState<String>
) {
    suspend operator fun invoke() {
        val result: Result<String>
        isKnsManagementBusy.value = true
        knsManagementStatus.value = alnemexText("Avatar wird zu KNS hochgeladen...")
        // runCatching turns any thrown error into a failure result, so the code below still runs
        // and the busy flag is reset afterwards.
        result = runCatching {
            knsManagementService.uploadProfileImage(
                assetId,
                KnsProfileImageUploadType.Avatar,
                uri
            )
        }
        result.onSuccess { upload ->
            knsAvatarUrlDraft.value = upload
            knsManagementStatus.value = alnemexText("Avatar hochgeladen. Speichern schreibt ihn auf KNS.")
        }
        result.exceptionOrNull()?.let { error ->
            knsManagementStatus.value = localizedUiError(error, "KNS-Avatar konnte nicht hochgeladen werden.")
        }
        isKnsManagementBusy.value = false
    }
}
