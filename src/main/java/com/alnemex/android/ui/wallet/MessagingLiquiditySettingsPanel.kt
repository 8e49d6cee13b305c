/*
 * A stateless settings block. The chips and the summary are drawn only from the settings passed
 * in. A tap sends onChange a copy of those settings with only preparedUtxoCount replaced, so
 * nothing changes on screen until the caller stores that copy and recomposes with it.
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
import com.alnemex.android.chat.MessagingLiquiditySettings
import com.alnemex.android.i18n.alnemexText

/** Chooses between the standard and the boost count of prepared messaging UTXOs. */
@Composable
internal fun MessagingLiquiditySettingsPanel(
    settings: MessagingLiquiditySettings,
    onChange: (MessagingLiquiditySettings) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(alnemexText("Nachrichten-Liquiditaet"), color = Color.White, style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This chip uses !isBoostMode and the other uses isBoostMode, so exactly one chip is
            // lit at any time.
            FilterChip(
                selected = !settings.isBoostMode,
                onClick = { onChange(settings.copy(preparedUtxoCount = MessagingLiquiditySettings.defaultPreparedUtxoCount)) },
                label = { Text(alnemexText("Standard")) },
            )
            // Tapping a chip that is already selected still calls onChange with the same count.
            FilterChip(
                selected = settings.isBoostMode,
                onClick = { onChange(settings.copy(preparedUtxoCount = MessagingLiquiditySettings.boostPreparedUtxoCount)) },
                label = { Text(alnemexText("Boost")) },
            )
        }
        // The summary is read from the settings, not from the chip state, so it changes once the
        // caller passes the new settings back.
        Text(settings.summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
