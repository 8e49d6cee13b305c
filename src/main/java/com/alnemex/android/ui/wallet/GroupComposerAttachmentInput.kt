/*
 * Shows an attachment button that opens a menu with two sources: sending a file or opening the
 * media store. Whether the menu is open lives in a MutableState owned by the caller. The button
 * icon, the menu's expansion, dismissal and both item clicks all read or write that one flag.
 * Picking an item closes the menu before its callback runs.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.alnemex.android.i18n.alnemexText

/**
 * canPickAttachments only disables the toggle button; a menu that is already open stays expanded
 * and usable.
 */
@Composable
private fun RowScope.GroupComposerAttachmentInput(
    canPickAttachments: Boolean,
    showAttachmentSourceMenu: MutableState<Boolean>,
    onPickFileAttachment: () -> Unit,
    onOpenMediaArchive: () -> Unit
) {
    // The Box wraps the button and menu together, so the menu opens next to the button.
    Box {
        val fileAttachmentItemText = @Composable {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = alnemexText("Datei senden"))
            }
        }
        val mediaArchiveItemText = @Composable {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = alnemexText("AlneMex-Mediastore"))
            }
        }
        // The icons carry no content description because each item's text already labels it.
        val fileAttachmentItemIcon = @Composable { Icon(Icons.Filled.AttachFile, contentDescription = null) }
        val mediaArchiveItemIcon = @Composable { Icon(Icons.Filled.Image, contentDescription = null) }
        // While the menu is open the icon switches from Add to Close, and a second tap toggles the
        // flag back to false.
        GroupComposerIconButton(
            icon = if (showAttachmentSourceMenu.value) Icons.Filled.Close else Icons.Filled.Add,
            description = alnemexText("Anhang"),
            enabled = canPickAttachments,
            onClick = { showAttachmentSourceMenu.value = !showAttachmentSourceMenu.value }
        )
        // Tapping outside the menu or pressing back calls onDismissRequest, which resets the
        // shared flag to false.
        DropdownMenu(
            expanded = showAttachmentSourceMenu.value,
            onDismissRequest = { showAttachmentSourceMenu.value = false }
        ) {
            // The flag is reset before the file picker callback runs, so the menu is not left open
            // behind it.
            DropdownMenuItem(
                text = fileAttachmentItemText,
                leadingIcon = fileAttachmentItemIcon,
                onClick = {
                    showAttachmentSourceMenu.value = false
                    onPickFileAttachment()
                }
            )
            // The media store item follows the same order: it closes the menu, then runs
            // onOpenMediaArchive.
            DropdownMenuItem(
                text = mediaArchiveItemText,
                leadingIcon = mediaArchiveItemIcon,
                onClick = {
                    showAttachmentSourceMenu.value = false
                    onOpenMediaArchive()
                }
            )
        }
    }
}
