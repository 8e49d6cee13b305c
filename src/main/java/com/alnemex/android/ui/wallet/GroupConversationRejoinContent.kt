/*
 * Draws the label of the rejoin action in a row. While the shared header-action state holds
 * "rejoin", a small spinner and a gap appear before the label. The state is read during
 * composition, so the spinner appears and disappears as that value changes.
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

internal class GroupConversationRejoinContent(
    private val pendingHeaderAction: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        // Only the exact string "rejoin" shows the spinner; any other value, including an empty
        // one, shows the label alone.
        if (pendingHeaderActionOf(pendingHeaderAction) == "rejoin") {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(alnemexText("Wiedereintreten"), maxLines = 1)
    }
}

/**
 * Reading value inside a composable subscribes that composable to changes of the state.
 */
private fun pendingHeaderActionOf(pendingHeaderAction: MutableState<String>): String = pendingHeaderAction.value
