/*
 * Renders the supplied string as plain text and, like ManagementDialogDismissLabel, needs a
 * RowScope receiver.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ManagementDialogDismissLabelSecond(value: String) {
    Text(value)
}
