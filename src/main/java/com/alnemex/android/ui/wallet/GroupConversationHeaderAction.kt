/*
 * Renders the accept button's content in the group header: a single-line label, preceded by a
 * small on-primary spinner and an 8 dp gap only while the shared pending action holds "accept".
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
internal fun RowScope.GroupConversationHeaderAction(
    pendingHeaderAction: MutableState<String>,
) {
    // The comparison is exact, so any other value shows the label alone. Reading .value here makes
    // the content recompose when the state changes.
    if (pendingHeaderAction.value == "accept") {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.onPrimary,
        )
        Spacer(Modifier.width(8.dp))
    }
    Text(alnemexText("Annehmen"), maxLines = 1)
}
