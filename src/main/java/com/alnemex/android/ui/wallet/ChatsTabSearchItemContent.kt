package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.sourceInformation
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.collections.lastIndex

class ChatsTabSearchItemContent(
    private val items: List<ChatSearchResultModel>,
    private val callbacks: ChatsTabCallbacks,
    private val searchResults: List<ChatSearchResultModel>,
) : kotlin.jvm.functions.Function4<androidx.compose.foundation.lazy.LazyItemScope, Int, androidx.compose.runtime.Composer, Int, Unit> {
    @Composable
    override fun invoke(
        `$this$itemsIndexed`: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
        `$composer`: androidx.compose.runtime.Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "C188@8866L26:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // Bits 0x6 hold the scope's change state and bits 0x30 hold the index's. Each is worked
        // out only when the caller passed zero there, meaning unknown.
        if (`$changed` and 0x6 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(`$this$itemsIndexed`)) 0x4 else 0x2
        }
        if (`$changed` and 0x30 == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 0x20 else 0x10
        }
        // 0x92 means scope bits 0x2 (unchanged), index bits 0x10 (unchanged) and bit 0x1 clear.
        // Only then, and only while the composer is skipping, is the row left as it was.
        if (`$dirty` and 0x93 == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(
                -1091073711,
                `$dirty`,
                -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
            )
        }
        // The row reads from items, while the divider check below uses searchResults.lastIndex.
        val result = items[index]
        `$composer`.startReplaceGroup(2125658622)
        sourceInformation(
            `$composer`,
            "C*2957@137638L240,2955@137534L370:ChatListUi.kt#b4kxsj"
        )
        `$composer`.startReplaceGroup(207119827)
        sourceInformation(`$composer`, "CC(remember):ChatListUi.kt#9igjgp")
        // The click lambda is rebuilt when the callbacks or this row's result change, so a tap
        // reports the result that is shown.
        val invalid = `$composer`.changed(callbacks) or `$composer`.changed(result)
        var onClick: Any? = `$composer`.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = { callbacks.onSearchResultClick(result) }
            `$composer`.updateRememberedValue(onClick)
        }
        `$composer`.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        ChatSearchResultRow(
            result,
            onClick as () -> Unit,
        )
        // The divider has its own group so that adding or dropping it leaves the row's remembered
        // slots in place.
        `$composer`.startReplaceGroup(207129210)
        sourceInformation(`$composer`, "2967@138145L11,2965@137996L218")
        // No divider after the last search result
        if (index < searchResults.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 68.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f),
            )
        }
        `$composer`.endReplaceGroup()
        `$composer`.endReplaceGroup()
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    }
}
