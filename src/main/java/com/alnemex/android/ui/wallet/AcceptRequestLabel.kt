/*
 * Draws the accept button's label, putting a small spinner before the text while the shared
 * pending-action state holds "accept".
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun RowScope.AcceptRequestLabel(pendingAction: MutableState<String?>) {
    // Only the exact "accept" marker shows the spinner; null or any other value, such as "reject",
    // leaves just the text.
    if (pendingAction.readPendingAction() == "accept") {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        // The gap exists only alongside the spinner, so the idle label has no leading space.
        Spacer(Modifier.width(8.dp))
    }
    Text(alnemexText("Annehmen"), maxLines = 1)
}
