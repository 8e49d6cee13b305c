/*
 * Builds the profile settings to save from the editor inputs and copies every other field from the
 * current settings. Clearing the avatar removes the emoji, image, asset id and v2 state, while a
 * non-blank pending path replaces only the image.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.profile.AlneMexLocalProfileSettings

internal object ProfileEditorSaveDraftPolicy {
    fun apply(
        current: AlneMexLocalProfileSettings,
        displayName: String,
        emoji: String,
        pendingAvatarImagePath: String?,
        clearAvatar: Boolean,
    ): AlneMexLocalProfileSettings {
        val cleanPendingAvatarImagePath =
            pendingAvatarImagePath?.trim()?.takeIf { it.isNotEmpty() }
        val cleanEmoji = emoji.trim().takeIf { it.isNotEmpty() }
        // A blank pending path counts as no new image, so the asset id and v2 state are kept only
        // when the avatar was neither cleared nor replaced.
        val avatarUnchanged = !clearAvatar && cleanPendingAvatarImagePath == null
        // Without clearing, the emoji always comes from the draft, and a blank draft emoji is
        // stored as null.
        val nextEmoji = if (clearAvatar) null else cleanEmoji
        val nextImage =
            when {
                clearAvatar -> null
                cleanPendingAvatarImagePath != null -> cleanPendingAvatarImagePath
                else -> current.avatarImagePath
            }
        return current.copy(
            displayName = displayName,
            avatarEmoji = nextEmoji,
            avatarImagePath = nextImage,
            avatarAssetId = if (avatarUnchanged) current.avatarAssetId else null,
            avatarStateV2 = if (avatarUnchanged) current.avatarStateV2 else null,
        )
    }
}
