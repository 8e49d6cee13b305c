/*
 * Shows the revoke caption from the invite copy; the RowScope receiver means it can only be called
 * inside a Row scope.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.alnemex.android.i18n.ContactGrowthDirectInviteCopy

@Composable
private fun RowScope.GrowthDirectInviteRevokeText(copy: ContactGrowthDirectInviteCopy) {
    Text(copy.revoke)
}
