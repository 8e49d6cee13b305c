/*
 * Pairs optional invite copy with the invite action for a menu entry.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy

internal data class GrowthDirectInviteMenuState(
    val copy: ContactGrowthDirectInviteCopy?,
    val onInvite: () -> Unit,
) {
    companion object {
        /**
         * Has no copy and a no-op action.
         */
        val Disabled = GrowthDirectInviteMenuState(copy = null, onInvite = {})
    }
}
