/*
 * Displays the passed string as is; it can only be called from within a RowScope.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ManagementDialogDismissLabel(value: String) {
    Text(value)
}
