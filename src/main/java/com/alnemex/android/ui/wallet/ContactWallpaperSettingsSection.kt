/*
 * Shows the per-contact chat background editor: an optional hint, a live preview, a skin selector,
 * custom image controls and, when profile avatar wallpaper is enabled, avatar wallpaper controls.
 * Every control reads its values through readContactPreferences and writes through
 * writeContactPreferences on the shared preferencesState. Because of this, each edit is
 * immediately visible to the preview and to the other controls on the next recomposition. Picking
 * an image only launches the passed picker; this section does not receive or store the picked
 * result.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.ContactAvatarWallpaperMode
import com.alnemex.android.chat.ContactChatWallpaperImagePreferences
import com.alnemex.android.chat.ContactProfileAvatarWallpaperPreferences
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun ColumnScope.ContactWallpaperSettingsSection(
    profileAvatarWallpaperEnabled: Boolean,
    globalWallpaperSkin: ChatWallpaperSkin,
    contactAvatarImagePath: String?,
    contactAvatarEmoji: String?,
    profileAvatarWallpaperBrightnessPercent: Int,
    preferencesState: MutableState<ContactChatPreferences>,
    context: Context,
    wallpaperImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    // The hint appears only while profile avatar wallpaper is off, the same condition that hides
    // the avatar controls below.
    if (!profileAvatarWallpaperEnabled) {
        Text(
            text = alnemexText("Dieser Chat nutzt den globalen Hintergrund, bis hier eine eigene Tapete gewaehlt wird."),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    // The preferences are read again on each recomposition, so the preview follows every edit
    // written to preferencesState.
    ContactWallpaperLivePreview(
        globalSkin = globalWallpaperSkin,
        preferences = readContactPreferences(preferencesState),
        avatarWallpaper = AlneMexPeerAvatarWallpaperVisual(
            imagePath = contactAvatarImagePath,
            emoji = contactAvatarEmoji
        ),
        profileAvatarWallpaperEnabled = profileAvatarWallpaperEnabled,
        profileAvatarWallpaperBrightnessPercent = profileAvatarWallpaperBrightnessPercent
    )
    // The selector reads the current skin override. On selection, it writes a copy of the latest
    // preferences with only the override changed.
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
    // Null means the contact has no own image; ContactCustomWallpaperControls then shows only the
    // pick button.
    val customWallpaperImage = readContactPreferences(preferencesState).customWallpaperImage?.sanitized()
    // Pick and clear both trigger a haptic first. Clearing sets customWallpaperImage to null, and
    // slider edits store a sanitized copy.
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
    // The avatar controls are composed only while profile avatar wallpaper is enabled.
    if (profileAvatarWallpaperEnabled) {
        // This snapshot only feeds the displayed values. The callback below reads preferencesState
        // again when it runs, so it starts from the latest state rather than this composition's
        // copy.
        val avatarWallpaperState = readContactPreferences(preferencesState)
        ContactProfileAvatarWallpaperControls(
            preferences = avatarWallpaperState.avatarWallpaper.sanitized(),
            profileAvatarWallpaperBrightnessPercent = profileAvatarWallpaperBrightnessPercent,
            onPreferencesChange = { preferences ->
                val previous = readContactPreferences(preferencesState).avatarWallpaper.sanitized()
                val updated = preferences.sanitized()
                // A changed value without any revision yet gets revision 1.
                val nextPreferences = if (updated != previous && updated.mutationRevision == 0L && updated.updatedAtMillis == 0L) {
                    // An example: if X position moves from 0 to 10 while both mutationRevision and
                    // updatedAtMillis are 0, the stored value gets revision 1. A change that
                    // already carries revision 3, or an unchanged value, is stored as given.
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

/** The chat background as this contact's chat would show it with the settings being edited. */
@Composable
private fun ContactWallpaperLivePreview(
    globalSkin: ChatWallpaperSkin,
    preferences: ContactChatPreferences,
    avatarWallpaper: AlneMexPeerAvatarWallpaperVisual,
    profileAvatarWallpaperEnabled: Boolean,
    profileAvatarWallpaperBrightnessPercent: Int,
) {
    // The value is resolved again only when one of the five keys differs by equals from the last
    // composition; otherwise the cached presentation is reused.
    val presentation = remember(globalSkin, preferences, avatarWallpaper, profileAvatarWallpaperEnabled, profileAvatarWallpaperBrightnessPercent) {
        AlneMexDirectChatWallpaperResolver.resolve(
            isDirectChat = true,
            globalSkin = globalSkin,
            preferences = preferences,
            peerAvatar = avatarWallpaper,
            profileAvatarWallpaperEnabled = profileAvatarWallpaperEnabled,
            profileAvatarWallpaperBrightnessPercent = profileAvatarWallpaperBrightnessPercent,
        )
    }
    // The preview is a full-width strip 140 dp high with 18 dp rounded corners. It draws the
    // resolved skin, custom image and avatar layer.
    AlneMexWallpaperBackground(
        modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(18.dp)),
        skin = presentation.skin,
        preferences = presentation.customImage,
        layer = presentation.profileAvatar,
    )
}

/** Pick or remove the contact's own background image, and align and darken a chosen one. */
@Composable
private fun ContactCustomWallpaperControls(
    image: ContactChatWallpaperImagePreferences?,
    onPick: () -> Unit,
    onClear: () -> Unit,
    onCustomWallpaperImageChange: (ContactChatWallpaperImagePreferences) -> Unit,
) {
    // The remove button is added only when an image is set.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onPick) { Text(alnemexText("Eigenes Bild waehlen")) }
        if (image != null) {
            OutlinedButton(onClick = onClear) { Text(alnemexText("Eigenes Bild entfernen")) }
        }
    }
    // Without an image there is nothing to align or darken, so no sliders are shown.
    if (image == null) return
    // Zoom is limited to 1x–3x, and darkening to an overlay alpha of 0–0.85. Each change stores a
    // copy of the image with one field replaced.
    ChatWallpaperSettingSlider(alnemexText("Zoom"), image.zoom, 1f..3f) { onCustomWallpaperImageChange(image.copy(zoom = it)) }
    ChatWallpaperSettingSlider(alnemexText("Abdunklung"), image.blackOverlayAlpha, 0f..0.85f) {
        onCustomWallpaperImageChange(image.copy(blackOverlayAlpha = it))
    }
    // Each button adds or subtracts 90 from the current rotation, and normalizedRightAngleDegrees
    // is applied before the value is stored.
    WallpaperRotationControls(
        degrees = image.rotationDegrees,
        onRotateLeft = { onCustomWallpaperImageChange(image.copy(rotationDegrees = normalizedRightAngleDegrees(image.rotationDegrees - 90))) },
        onRotateRight = { onCustomWallpaperImageChange(image.copy(rotationDegrees = normalizedRightAngleDegrees(image.rotationDegrees + 90))) },
    )
}

/**
 * Mode, size, position and brightness of the contact's profile picture as chat background. The
 * brightness slider starts from the app-wide value while the contact has none of its own.
 */
@Composable
private fun ContactProfileAvatarWallpaperControls(
    preferences: ContactProfileAvatarWallpaperPreferences,
    profileAvatarWallpaperBrightnessPercent: Int,
    onPreferencesChange: (ContactProfileAvatarWallpaperPreferences) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each entry of ContactAvatarWallpaperMode gets one chip. The chip equal to the current
        // mode is shown as selected, and clicking a chip stores only the new mode.
        ContactAvatarWallpaperMode.entries.forEach { mode ->
            FilterChip(
                selected = preferences.mode == mode,
                onClick = { onPreferencesChange(preferences.copy(mode = mode)) },
                label = {
                    Text(
                        when (mode) {
                            ContactAvatarWallpaperMode.Automatic -> alnemexText("Automatisch")
                            ContactAvatarWallpaperMode.Enabled -> alnemexText("An")
                            ContactAvatarWallpaperMode.Disabled -> alnemexText("Aus")
                        }
                    )
                },
            )
        }
    }
    // In Disabled mode only the mode chips remain.
    if (preferences.mode == ContactAvatarWallpaperMode.Disabled) return
    // The value is stored as an integer percent and shown as a fraction, so the range is 25–200
    // percent. The conversion truncates toward zero: a slider value of 0.579 becomes 57.
    ChatWallpaperSettingSlider(alnemexText("Zoom"), preferences.sizePercent / 100f, 0.25f..2f) {
        onPreferencesChange(preferences.copy(sizePercent = (it * 100).toInt()))
    }
    // Position runs from -50 to 50 percent. Truncation moves toward zero on both sides, so -0.339
    // stores -33.
    ChatWallpaperSettingSlider(alnemexText("Position") + " X", preferences.positionXPercent / 100f, -0.5f..0.5f) {
        onPreferencesChange(preferences.copy(positionXPercent = (it * 100).toInt()))
    }
    ChatWallpaperSettingSlider(alnemexText("Position") + " Y", preferences.positionYPercent / 100f, -0.5f..0.5f) {
        onPreferencesChange(preferences.copy(positionYPercent = (it * 100).toInt()))
    }
    // The slider starts from the value returned by resolvedBrightnessPercent with the app-wide
    // percent. Its first move writes brightnessPercent on the contact.
    val brightness = preferences.resolvedBrightnessPercent(profileAvatarWallpaperBrightnessPercent)
    ChatWallpaperSettingSlider(alnemexText("Helligkeit"), brightness / 100f, 0f..1f) {
        onPreferencesChange(preferences.copy(brightnessPercent = (it * 100).toInt()))
    }
}
