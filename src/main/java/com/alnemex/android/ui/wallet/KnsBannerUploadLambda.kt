/*
 * Mirrors the avatar upload for the KNS banner. It sets the busy flag and a progress message, then
 * uploads the image for the asset with the Banner type. On success it stores the returned URL in
 * the banner draft, which saving later writes to KNS.
 */
package com.alnemex.android.ui.wallet

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.KnsProfileImageUploadType
import com.alnemex.android.profile.KnsProfileManagementService

internal class KnsBannerUploadLambda(
    private val isKnsManagementBusy: MutableState<Boolean>,
    private val knsManagementStatus: MutableState<String>,
    private val knsManagementService: KnsProfileManagementService,
    private val assetId: String,
    private val uri: Uri,
    private val knsBannerUrlDraft: MutableState<String>
) {
    suspend operator fun invoke() {
        val result: Result<String>
        isKnsManagementBusy.value = true
        knsManagementStatus.value = alnemexText("Banner wird zu KNS hochgeladen...")
        // Errors are caught rather than thrown, so exactly one of the success or failure branches
        // sets the status before the flag drops back to false.
        result = runCatching {
            knsManagementService.uploadProfileImage(
                assetId,
                KnsProfileImageUploadType.Banner,
                uri
            )
        }
        result.onSuccess { upload ->
            knsBannerUrlDraft.value = upload
            knsManagementStatus.value = alnemexText("Banner hochgeladen. Speichern schreibt ihn auf KNS.")
        }
        result.exceptionOrNull()?.let { error ->
            knsManagementStatus.value = localizedUiError(error, "KNS-Banner konnte nicht hochgeladen werden.")
        }
        isKnsManagementBusy.value = false
    }
}
