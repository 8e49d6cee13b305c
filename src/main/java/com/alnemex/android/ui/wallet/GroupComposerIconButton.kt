package com.alnemex.android.ui.wallet

import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** A composer icon button; a selected one is filled so it stands out from the idle ones. */
@Composable
internal fun GroupComposerIconButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    selected: Boolean = false,
    emphasize: Boolean = false,
    onClick: () -> Unit,
) {
    if (selected || emphasize) {
        FilledIconButton(onClick = onClick, enabled = enabled) { Icon(icon, contentDescription = description) }
    } else {
        IconButton(onClick = onClick, enabled = enabled) { Icon(icon, contentDescription = description) }
    }
}
