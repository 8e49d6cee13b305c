/*
 * Shows a relay config panel message as small body text with 10 dp padding on every side, adding
 * no logic of its own.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RelayConfigPanelMessage(message: String) {
    Text(
        text = message,
        modifier = Modifier.padding(10.dp),
        style = MaterialTheme.typography.bodySmall
    )
}
