/*
 * Draws one round composer icon button in two ways. When a long-press action is given, it builds
 * its own 40 dp circle with the Material icon-button colours and a combined click handler.
 * Otherwise it uses the stock Material buttons. In both cases, selected or emphasize picks the
 * filled look, and enabled switches the click handling as well as the colours.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledIconButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** A composer icon button; a selected one is filled so it stands out from the idle ones. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GroupComposerIconButton(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    selected: Boolean = false,
    emphasize: Boolean = false,
    onLongPress: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // A long press (the send button's return-mode menu) needs a clickable of its own.
    if (onLongPress != null) {
        // This makes the same filled-or-standard choice that the branch below makes by picking
        // FilledIconButton over IconButton.
        val colors = if (selected || emphasize) IconButtonDefaults.filledIconButtonColors() else IconButtonDefaults.iconButtonColors()
        // With no Material button here, the container colour and disabled colours are applied by
        // hand. With enabled false, combinedClickable ignores both taps and long presses.
        Box(Modifier.size(40.dp).background(if (enabled) colors.containerColor else colors.disabledContainerColor, CircleShape).combinedClickable(enabled = enabled, onLongClick = onLongPress, onClick = onClick), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = description, tint = if (enabled) colors.contentColor else colors.disabledContentColor)
        }
        // Returning here keeps the stock buttons below from being drawn as well.
        return
    }
    if (selected || emphasize) {
        FilledIconButton(onClick = onClick, enabled = enabled) { Icon(icon, contentDescription = description) }
    } else {
        IconButton(onClick = onClick, enabled = enabled) { Icon(icon, contentDescription = description) }
    }
}
