/*
 * Draws the reject button's label, putting a small spinner before the text while the shared
 * pending-action state holds "reject".
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow

@Composable
internal fun RowScope.RejectRequestLabel(pendingAction: MutableState<String?>) {
    // Only the exact "reject" marker shows the spinner, so an accept in progress leaves this label
    // plain.
    if (pendingAction.readPendingAction() == "reject") {
        // The spinner is tinted AlneMexMintGlow, unlike the accept label's onPrimary spinner.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = AlneMexMintGlow,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
    }
    Text(alnemexText("Ablehnen"), maxLines = 1)
}
