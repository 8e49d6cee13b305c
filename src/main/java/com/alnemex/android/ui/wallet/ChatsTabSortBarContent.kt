/*
 * Renders the chat list's sort bar as the content of an animated-visibility block. It reads the
 * current sort mode from shared preferences state and shows one filter chip per mode. Tapping a
 * chip saves the mode through the store. It then writes the store's returned preferences back into
 * the state, which recomposes the bar with the new chip selected.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.chat.ChatListSortMode
import com.alnemex.android.i18n.alnemexText

internal class ChatsTabSortBarContent(
    private val chatListPreferences: MutableState<ChatListPreferences>,
    private val chatListPreferencesStore: ChatListPreferencesStore,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Reading value here subscribes this composable to the state, so any write to
        // chatListPreferences, from here or elsewhere, recomposes the bar.
        val sortMode = chatListPreferences.value.sortMode
        // The remember is keyed on the state holder and the store only. sortMode is not a key
        // because the lambda never reads it; the mode arrives as the lambda's argument.
        val onSortModeChange = remember(chatListPreferences, chatListPreferencesStore) {
            // Persists the chosen mode and publishes the stored preferences back to the state
            { mode: ChatListSortMode ->
                val saved = chatListPreferencesStore.saveSortMode(mode)
                chatListPreferences.value = saved
            }
        }
        ChatListSortBar(sortMode, onSortModeChange)
    }
}

/** One chip a sort mode; the current one is selected. */
@Composable
private fun ChatListSortBar(sortMode: ChatListSortMode, onSortModeChange: (ChatListSortMode) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // entries follows the enum's declaration order, so the chips appear in that order. Since
        // sortMode is one of the entries, exactly one chip is selected.
        ChatListSortMode.entries.forEach { mode ->
            FilterChip(
                selected = mode == sortMode,
                onClick = { onSortModeChange(mode) },
                label = {
                    Text(
                        alnemexText(
                            when (mode) {
                                // The when has no else, so adding a ChatListSortMode will not
                                // compile until it gets a label here. Every label passes through
                                // alnemexText before display.
                                ChatListSortMode.Recent -> "Aktivitaet"
                                ChatListSortMode.Name -> "Name"
                                ChatListSortMode.Manual -> "Manuell"
                            }
                        )
                    )
                },
            )
        }
    }
}
