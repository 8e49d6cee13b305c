/*
 * Shows an action string as plain Text; the RowScope receiver means it can only be called from
 * inside a Row-like layout.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ContactProfileHubActionLabel(
    private val action: String
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = action
        )
    }
}
