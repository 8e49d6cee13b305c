/*
 * Shows the management copy's new-invite text; its RowScope receiver means it can only be called
 * within Row content, such as a button body.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.ContactGrowthDirectInviteManagementCopy

@Composable
private fun RowScope.GrowthDirectInviteManagementNewInviteLabel(copy: ContactGrowthDirectInviteManagementCopy) {
    Text(copy.newInvite)
}
