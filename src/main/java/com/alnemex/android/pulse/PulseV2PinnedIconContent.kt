/*
 * Draws a filled push-pin icon as a composable lambda object, tinted PulseV2NeutralIcon when
 * pinned and with the theme's onSurfaceVariant colour otherwise.
 */
package com.alnemex.android.pulse

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

private class PulseV2PinnedIconContent(private val isPinned: Boolean) :
    @Composable
    (() -> Unit) {
    @Composable
    override fun invoke() {
        // A null contentDescription leaves the icon unannounced by accessibility services.
        Icon(
            imageVector = Icons.Filled.PushPin,
            contentDescription = null,
            tint = if (isPinned) PulseV2NeutralIcon else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
