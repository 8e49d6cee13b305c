/*
 * Builds two chat appearance controls: a row of filter chips that picks a wallpaper skin, and a
 * dropdown that sets what the composer's return key does. Neither keeps a selection of its own:
 * the current choice comes in as a parameter and each tap goes out through a callback, so the
 * caller must write it back for the highlight or check mark to move.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.ChatComposerReturnMode
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.i18n.alnemexText

/**
 * Chooses a chat wallpaper skin. From a chat, the first choice (null) follows the global skin,
 * which it names.
 */
@Composable
internal fun ChatWallpaperSkinSelector(
    selected: ChatWallpaperSkin?,
    fromChat: Boolean,
    globalSkin: ChatWallpaperSkin,
    onSelected: (ChatWallpaperSkin?) -> Unit,
) {
    // From a chat, null leads the list so the chat can follow the global skin; elsewhere only the
    // concrete skins are offered, in declaration order.
    val choices: List<ChatWallpaperSkin?> = (if (fromChat) listOf(null) else emptyList<ChatWallpaperSkin?>()) + ChatWallpaperSkin.entries
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
        // A chip is highlighted when its skin equals selected, so passing null from a chat
        // highlights the global choice.
        items(choices) { skin ->
            FilterChip(
                selected = skin == selected,
                onClick = { onSelected(skin) },
                label = { Text(chatWallpaperSkinLabel(skin, globalSkin)) },
            )
        }
    }
}

private fun chatWallpaperSkinLabel(skin: ChatWallpaperSkin?, globalSkin: ChatWallpaperSkin): String = when (skin) {
    // The recursive call passes the concrete global skin, so it takes the None or numbered branch
    // and never recurses a second time.
    null -> alnemexText("Global (%s)", chatWallpaperSkinLabel(globalSkin, globalSkin))
    ChatWallpaperSkin.None -> alnemexText("Kein Hintergrund")
    else -> alnemexText("Hintergrund %s", skin.number.toString())
}

/** The composer's return-key mode menu: a plain line break, or send on return. */
@Composable
internal fun ChatComposerReturnModeMenu(
    visible: Boolean,
    currentMode: ChatComposerReturnMode,
    onModeSelected: (ChatComposerReturnMode) -> Unit,
    onDismiss: () -> Unit,
) {
    DropdownMenu(expanded = visible, onDismissRequest = onDismiss) {
        // Every mode gets an item, and only the current one is prefixed with a check mark.
        ChatComposerReturnMode.entries.forEach { mode ->
            DropdownMenuItem(
                text = {
                    Text(
                        (if (mode == currentMode) "✓ " else "") + alnemexText(
                            when (mode) {
                                ChatComposerReturnMode.Standard -> "Eingabetaste: neue Zeile"
                                ChatComposerReturnMode.Chat -> "Eingabetaste: senden"
                            },
                        ),
                    )
                },
                onClick = { onModeSelected(mode) },
            )
        }
    }
}
