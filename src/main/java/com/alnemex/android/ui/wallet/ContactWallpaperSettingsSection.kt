package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.i18n.alnemexText

/**
 * Every edit reads the current preferencesState and writes back a copy, so changes made by other
 * controls in the same pass are kept.
 */
@Composable
private fun ColumnScope.ContactWallpaperSettingsSection(
    profileAvatarWallpaperEnabled: Boolean,
    globalWallpaperSkin: ChatWallpaperSkin,
    contactAvatarImagePath: String?,
    contactAvatarEmoji: String?,
    profileAvatarWallpaperBrightnessPercent: Int,
    preferencesState: MutableState<ContactChatPreferences>,
    context: Context,
    wallpaperImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    // The hint about the global background shows only while the profile avatar wallpaper is off.
    if (!profileAvatarWallpaperEnabled) {
        Text(
            text = alnemexText("Dieser Chat nutzt den globalen Hintergrund, bis hier eine eigene Tapete gewaehlt wird."),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    ContactWallpaperLivePreview(
        globalSkin = globalWallpaperSkin,
        preferences = readContactPreferences(preferencesState),
        avatarWallpaper = AlneMexPeerAvatarWallpaperVisual(
            imagePath = contactAvatarImagePath,
            avatarEmoji = contactAvatarEmoji
        ),
        profileAvatarWallpaperEnabled = profileAvatarWallpaperEnabled,
        profileAvatarWallpaperBrightnessPercent = profileAvatarWallpaperBrightnessPercent
    )
    ChatWallpaperSkinSelector(
        selected = readContactPreferences(preferencesState).wallpaperSkinOverride,
        fromChat = true,
        globalSkin = globalWallpaperSkin,
        onSelected = { skin ->
            writeContactPreferences(
                preferencesState,
                readContactPreferences(preferencesState).copy(wallpaperSkinOverride = skin)
            )
        }
    )
    // Both the displayed image and every new image are sanitized, so the controls never see an
    // unsanitized value.
    val customWallpaperImage = readContactPreferences(preferencesState).customWallpaperImage?.sanitized()
    ContactCustomWallpaperControls(
        image = customWallpaperImage,
        onPick = {
            performActionHaptic(context)
            wallpaperImagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onClear = {
            performActionHaptic(context)
            writeContactPreferences(
                preferencesState,
                readContactPreferences(preferencesState).copy(customWallpaperImage = null)
            )
        },
        onCustomWallpaperImageChange = { image ->
            writeContactPreferences(
                preferencesState,
                readContactPreferences(preferencesState).copy(customWallpaperImage = image.sanitized())
            )
        }
    )
    if (profileAvatarWallpaperEnabled) {
        val avatarWallpaperState = readContactPreferences(preferencesState)
        ContactProfileAvatarWallpaperControls(
            preferences = avatarWallpaperState.avatarWallpaper.sanitized(),
            profileAvatarWallpaperBrightnessPercent = profileAvatarWallpaperBrightnessPercent,
            onPreferencesChange = { preferences ->
                val previous = readContactPreferences(preferencesState).avatarWallpaper.sanitized()
                val updated = preferences.sanitized()
                // A changed value without any revision yet gets revision 1.
                val nextPreferences = if (updated != previous && updated.mutationRevision == 0L && updated.updatedAtMillis == 0L) {
                    updated.copy(mutationRevision = 1L)
                } else {
                    updated
                }
                writeContactPreferences(
                    preferencesState,
                    readContactPreferences(preferencesState).copy(avatarWallpaper = nextPreferences)
                )
            }
        )
    }
}
