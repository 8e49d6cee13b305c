/*
 * Wraps a member's address key in a no-argument callback that, when invoked, writes that key into
 * the shared avatar preview state, so composables reading the state recompose with it.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

private class GroupMembersAvatarPreviewSelect(
    private val addressKey: String,
    private val avatarPreviewAddress: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        groupMembersListDialogSetAvatarPreview(avatarPreviewAddress, addressKey)
    }
}

private fun groupMembersListDialogSetAvatarPreview(avatarPreviewAddress: MutableState<String?>, addressKey: String) {
    avatarPreviewAddress.value = addressKey
}
