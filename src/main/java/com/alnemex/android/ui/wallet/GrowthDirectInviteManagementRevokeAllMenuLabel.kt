/*
 * Shows the management copy's revoke-all text, the same string the revoke-all label uses, and it
 * too can only be called within a RowScope.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.ContactGrowthDirectInviteManagementCopy

@Composable
private fun RowScope.GrowthDirectInviteManagementRevokeAllMenuLabel(copy: ContactGrowthDirectInviteManagementCopy) {
    Text(copy.revokeAll)
}
