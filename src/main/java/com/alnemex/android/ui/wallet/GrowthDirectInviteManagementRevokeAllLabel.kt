/*
 * Shows the management copy's revoke-all text; the RowScope receiver means it can only be called
 * from inside Row content, like a button.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.ContactGrowthDirectInviteManagementCopy

@Composable
private fun RowScope.GrowthDirectInviteManagementRevokeAllLabel(copy: ContactGrowthDirectInviteManagementCopy) {
    Text(copy.revokeAll)
}
