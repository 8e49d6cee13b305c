/*
 * Draws the day label that sits between two days of a chat timeline, as a translucent pill centred
 * across the full width.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The day label between two days of a chat timeline, centred in a small pill. */
@Composable
internal fun DaySeparatorRow(label: String) {
    // The full width centres the pill against the whole timeline, and the vertical padding keeps
    // it apart from the messages around it.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        // The background comes before the padding, so the pill includes the 12/4 dp inset. A
        // corner radius of 999 dp rounds the ends fully at any text height.
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.72f),
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.32f), RoundedCornerShape(999.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
        )
    }
}
