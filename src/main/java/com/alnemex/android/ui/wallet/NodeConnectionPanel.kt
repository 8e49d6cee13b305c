/*
 * Renders a chip for each connection mode and, for every mode except Pool, an endpoint field.
 * Neither control holds state: the chosen mode and the endpoint text come in as parameters, and
 * each edit leaves through its callback. The caller must pass the new values back before the
 * screen shows them.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.KaspaNodeConnectionMode

/**
 * Chooses how the wallet reaches a Kaspa node. The gRPC endpoint field shows for the modes that
 * use a fixed node (fixed and automatic).
 */
@Composable
internal fun NodeConnectionPanel(
    nodeConnectionMode: KaspaNodeConnectionMode,
    fixedGrpcEndpoint: String,
    onNodeConnectionModeChange: (KaspaNodeConnectionMode) -> Unit,
    onFixedGrpcEndpointChange: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(alnemexText("Node-Verbindung"), color = Color.White, style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per enum entry, in declaration order and labelled by displayName,
            // so a new mode gets a chip with no change here.
            KaspaNodeConnectionMode.entries.forEach { mode ->
                FilterChip(
                    selected = mode == nodeConnectionMode,
                    onClick = { onNodeConnectionModeChange(mode) },
                    label = { Text(mode.displayName) },
                )
            }
        }
        // The check excludes only Pool, so every other mode shows the field, including any mode
        // added to the enum.
        if (nodeConnectionMode != KaspaNodeConnectionMode.Pool) {
            // The text goes to the caller exactly as typed; nothing here trims or validates it.
            OutlinedTextField(
                value = fixedGrpcEndpoint,
                onValueChange = onFixedGrpcEndpointChange,
                label = { Text(alnemexText("gRPC-Endpunkt")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
