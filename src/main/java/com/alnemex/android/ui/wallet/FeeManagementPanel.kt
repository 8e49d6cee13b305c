/*
 * Renders the fee-policy controls and holds no state of its own. Each slider shows a value from
 * feePolicySettings and, on change, passes a copy with only that field replaced, run through
 * normalized, to onFeePolicySettingsChange. The caller must feed the new settings back, or the
 * sliders do not move. Below them, a row shows the mempool size with its time and status, beside a
 * refresh button.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.KaspaFeePolicySettings
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/**
 * The fee settings: the adaptive fee ceiling, the proactive boost and the mempool size that
 * triggers it, with the last mempool reading and a refresh button. Every change is handed on
 * normalized.
 */
@Composable
internal fun FeeManagementPanel(
    feePolicySettings: KaspaFeePolicySettings,
    feeMempoolSize: Long?,
    feeMempoolUpdatedAtMillis: Long?,
    feeMempoolStatus: String,
    isFeeMempoolRefreshing: Boolean,
    onFeePolicySettingsChange: (KaspaFeePolicySettings) -> Unit,
    onRefreshFeeMempool: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // "%.1f".format uses the default locale, so the decimal separator may be a comma, e.g.
        // 2,5.
        Text(alnemexText("Maximaler Gebuehrenfaktor") + ": " + "%.1f".format(feePolicySettings.adaptiveFeeMaxMultiplier), color = Color.White)
        Slider(
            value = feePolicySettings.adaptiveFeeMaxMultiplier.toFloat(),
            onValueChange = { onFeePolicySettingsChange(feePolicySettings.copy(adaptiveFeeMaxMultiplier = it.toDouble()).normalized) },
            valueRange = KaspaFeePolicySettings.minAdaptiveFeeMaxMultiplier.toFloat()..KaspaFeePolicySettings.maxAdaptiveFeeMaxMultiplier.toFloat(),
        )
        Text(alnemexText("Gebuehrenaufschlag") + ": " + feePolicySettings.proactiveFeeBoostPercentage + " %", color = Color.White)
        // The slider reports floats, and roundToInt snaps the percentage to a whole number before
        // normalization, e.g. 12.6 becomes 13.
        Slider(
            value = feePolicySettings.proactiveFeeBoostPercentage.toFloat(),
            onValueChange = { onFeePolicySettingsChange(feePolicySettings.copy(proactiveFeeBoostPercentage = it.roundToInt()).normalized) },
            valueRange = KaspaFeePolicySettings.minProactiveFeeBoostPercentage.toFloat()..KaspaFeePolicySettings.maxProactiveFeeBoostPercentage.toFloat(),
        )
        Text(alnemexText("Mempool-Schwelle") + ": " + feePolicySettings.proactiveFeeBoostMempoolThreshold, color = Color.White)
        // Rounded the same way, within the min and max threshold constants of
        // KaspaFeePolicySettings.
        Slider(
            value = feePolicySettings.proactiveFeeBoostMempoolThreshold.toFloat(),
            onValueChange = { onFeePolicySettingsChange(feePolicySettings.copy(proactiveFeeBoostMempoolThreshold = it.roundToInt()).normalized) },
            valueRange = KaspaFeePolicySettings.minProactiveFeeBoostMempoolThreshold.toFloat()..KaspaFeePolicySettings.maxProactiveFeeBoostMempoolThreshold.toFloat(),
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // With no mempool reading yet, a dash is shown in place of the size.
                Text(
                    alnemexText("Mempool") + ": " + (feeMempoolSize?.toString() ?: "–"),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only the time of day is shown, in the locale's short style; with no reading time
                // this is null.
                val updated = feeMempoolUpdatedAtMillis?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) }
                // listOfNotNull drops a missing time or blank status. Only a status gives just
                // that text, and neither gives an empty line.
                Text(
                    listOfNotNull(updated, feeMempoolStatus.takeIf { it.isNotBlank() }).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // While isFeeMempoolRefreshing is true the button is disabled, so taps do not reach
            // onRefreshFeeMempool.
            TextButton(onClick = onRefreshFeeMempool, enabled = !isFeeMempoolRefreshing) {
                Text(alnemexText("Aktualisieren"))
            }
        }
    }
}
