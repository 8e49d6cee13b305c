package com.alnemex.android.ui.wallet

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.sourceInformation
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.chat.ChatListSortMode

/**
 * Content of an AnimatedVisibility block that shows the sort bar for the mode held in the shared
 * preferences state.
 */
internal class ChatsTabSortBarContent(
    private val chatListPreferences: androidx.compose.runtime.MutableState<ChatListPreferences>,
    private val chatListPreferencesStore: ChatListPreferencesStore,
) : kotlin.jvm.functions.Function3<androidx.compose.animation.AnimatedVisibilityScope, androidx.compose.runtime.Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$this$AnimatedVisibility`: androidx.compose.animation.AnimatedVisibilityScope,
        `$composer`: androidx.compose.runtime.Composer,
        `$changed`: Int
    ) {
        sourceInformation(
            `$composer`,
            "C2981@138646L121,2979@138529L256:ChatListUi.kt#b4kxsj"
        )
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                -414580438,
                `$changed`,
                -1,
                "com.alnemex.android.ui.wallet.ChatsTabInteractiveContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatListUi.kt:2979)",
            )
        }
        // Reading the state's value here makes this scope recompose whenever the preferences are
        // replaced, including by the save below.
        val sortMode = chatListPreferences.value.sortMode
        `$composer`.startReplaceGroup(-2103589666)
        sourceInformation(`$composer`, "CC(remember):ChatListUi.kt#9igjgp")
        // The callback is rebuilt when the state holder or the store instance changes, so a save
        // never goes through an outdated pair.
        val invalid = `$composer`.changed(chatListPreferences) or
            `$composer`.changedInstance(chatListPreferencesStore)
        var onSortModeChange: Any? = `$composer`.rememberedValue()
        // Composer.Empty means nothing has been remembered yet, which is the case on the first
        // composition.
        if (invalid || onSortModeChange === Composer.Empty) {
            // Persists the chosen mode and publishes the stored preferences back to the state
            onSortModeChange = { mode: ChatListSortMode ->
                val saved = chatListPreferencesStore.saveSortMode(mode)
                chatListPreferences.value = saved
            }
            `$composer`.updateRememberedValue(onSortModeChange)
        }
        `$composer`.endReplaceGroup()
        // The cast holds because this slot only ever stores the sort-mode lambda built above.
        @Suppress("UNCHECKED_CAST")
        ChatListSortBar(
            sortMode,
            onSortModeChange as (ChatListSortMode) -> Unit,
        )
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
