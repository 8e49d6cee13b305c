/*
 * Draws the contact-code toolbar badge: a QR-scanner icon inside a glass-filled circle with 10 dp
 * of inner padding. The enabled flag changes only the tint, and the badge has no click handling of
 * its own.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.alnemex.android.ui.theme.AlneMexGlass
import com.alnemex.android.ui.theme.AlneMexMintGlow
import androidx.compose.ui.unit.dp

/** Contact-code badge in a glass circle; mint while enabled, grey otherwise. */
@Composable
internal fun ContactCodeToolbarIcon(modifier: Modifier = Modifier, enabled: Boolean, description: String) {
    Box(modifier.background(AlneMexGlass, CircleShape).padding(10.dp)) {
        // Grey marks the disabled state; the description is what accessibility services read for
        // the icon.
        Icon(Icons.Filled.QrCodeScanner, contentDescription = description, tint = if (enabled) AlneMexMintGlow else Color.Gray)
    }
}
