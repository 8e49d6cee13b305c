/*
 * Renders the default send route as a labelled row of filter chips, one for each
 * FastSendRouteDefaultMode entry, and marks the one equal to mode as selected. A tap only reports
 * the chosen option through onModeChange. The caller owns the value and must pass the new mode
 * back before the selection moves. The automatic chip is disabled while autoSendRouteEnabled is
 * false, but it still shows as selected if mode is already Automatic.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.fast.FastSendRouteDefaultMode
import com.alnemex.android.i18n.alnemexText

/**
 * The default send route for new chats: automatic, chain or fast. The automatic route needs
 * spendable KAS, so its choice is offered only while [autoSendRouteEnabled] holds.
 */
@Composable
internal fun SendRouteDefaultSettingsPanel(
    mode: FastSendRouteDefaultMode,
    autoSendRouteEnabled: Boolean,
    onModeChange: (FastSendRouteDefaultMode) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(alnemexText("Standard-Sendeweg"), color = Color.White, style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Iterating entries keeps the chips in the enum's declaration order. The exhaustive
            // when below needs a new branch if a mode is added.
            FastSendRouteDefaultMode.entries.forEach { option ->
                FilterChip(
                    selected = option == mode,
                    onClick = { onModeChange(option) },
                    enabled = option != FastSendRouteDefaultMode.Automatic || autoSendRouteEnabled,
                    label = {
                        Text(
                            when (option) {
                                FastSendRouteDefaultMode.Automatic -> alnemexText("Automatisch")
                                FastSendRouteDefaultMode.Chain -> alnemexText("Chain")
                                FastSendRouteDefaultMode.Fast -> alnemexText("Fast")
                            }
                        )
                    },
                )
            }
        }
    }
}
