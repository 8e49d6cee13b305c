/*
 * Installs a long-press handler on a fullscreen media page: media with an action opens the action
 * menu, and other media becomes the group action target.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectGroupActionTap(
    pageMedia: ChatFullscreenMedia,
    onOpenActionMenu: (ChatFullscreenMedia) -> Unit,
    groupActionTarget: MutableState<ChatFullscreenMedia?>,
) {
    // Only long press is handled, and the call suspends while the pointer input is active.
    detectTapGestures(
        onLongPress = {
            if (pageMedia.action != null) {
                onOpenActionMenu(pageMedia)
            } else {
                groupActionTarget.value = pageMedia
            }
        },
    )
}
