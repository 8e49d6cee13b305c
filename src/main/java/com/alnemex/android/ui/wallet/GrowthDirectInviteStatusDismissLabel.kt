/*
 * Shows the given string unchanged as text; the RowScope receiver limits callers to Row content.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.GrowthDirectInviteStatusDismissLabel(value: String) {
    Text(value)
}
