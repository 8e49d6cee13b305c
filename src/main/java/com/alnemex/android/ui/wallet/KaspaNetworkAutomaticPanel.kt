package com.alnemex.android.ui.wallet

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.i18n.alnemexText

/** Notes under the node settings how the automatic mode picks its node. */
@Composable
internal fun KaspaNetworkAutomaticPanel() {
    Text(
        alnemexText("Automatisch: zuerst der feste Node, bei Ausfall der Node-Pool."),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
