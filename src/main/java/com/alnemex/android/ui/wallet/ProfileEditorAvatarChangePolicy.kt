/*
 * Reports whether the avatar emoji or the avatar image path differs between the saved and the
 * draft profile settings.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.profile.AlneMexLocalProfileSettings

internal object ProfileEditorAvatarChangePolicy {
    fun changed(
        current: AlneMexLocalProfileSettings,
        draft: AlneMexLocalProfileSettings,
    ): Boolean {
        return normalized(current.avatarEmoji) != normalized(draft.avatarEmoji) ||
            normalized(current.avatarImagePath) != normalized(draft.avatarImagePath)
    }

    /**
     * Trimming and mapping blank to null make null, "" and " " compare as equal.
     */
    private fun normalized(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() }
}
