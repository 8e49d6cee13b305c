/*
 * Small composables shared by the key-access and payment screens: a hint under the key scanner,
 * the scanner icon, a tappable door row and the label of the send-all chip. Most of their text is
 * drawn in white or translucent white, so they expect a dark surface behind them. The red color is
 * kept here for views that show a refused check.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.door.DoorControlDevice
import com.alnemex.android.i18n.alnemexText

/** The red of a refused key or access check. */
internal val AlneMexAuthErrorRed = Color(0xFFFF4D5E)

/** The line under the key scanner that says what to point it at. */
@Composable
internal fun KeyAccessScanHint() {
    // The text is white, so the hint is readable only over the dark camera frame it is drawn on.
    Text(
        alnemexText("QR-Schluessel in den Rahmen halten"),
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * The icon has no content description, so accessibility services skip it. The caller sets its size
 * and placement through the modifier and its color through the tint.
 */
@Composable
internal fun AlneMexKeyScanIcon(modifier: Modifier, tint: Color) {
    Icon(Icons.Filled.QrCodeScanner, contentDescription = null, modifier = modifier, tint = tint)
}

/** One door the wallet may open; a tap opens it while [enabled]. */
@Composable
internal fun QuickAccessDoorRow(device: DoorControlDevice, enabled: Boolean, onClick: () -> Unit) {
    // The whole row is the tap target. While enabled is false, taps are ignored and the texts are
    // dimmed to 50% alpha.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // weight(1f) gives the title column all the width left over, which keeps the action label
        // at the row's end.
        Column(Modifier.weight(1f)) {
            Text(device.title, color = if (enabled) Color.White else Color.White.copy(alpha = 0.5f), fontWeight = FontWeight.SemiBold)
            // A blank subtitle is skipped, so the row then shows the title alone with no empty
            // line under it.
            if (device.subtitle.isNotBlank()) {
                Text(device.subtitle, color = Color.White.copy(alpha = 0.66f), style = MaterialTheme.typography.bodySmall)
            }
        }
        Text(device.actionLabel, color = if (enabled) Color.White else Color.White.copy(alpha = 0.5f))
    }
}

/** The sweep chip's label: send everything, or why that isn't possible now. */
@Composable
internal fun PaymentSendSweepLabel(canSweep: Boolean) {
    // This only chooses the text. Whether the chip reacts to taps is decided by the caller.
    Text(alnemexText(if (canSweep) "Alles senden" else "Alles senden nicht moeglich"))
}
