package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class ArchivedEntryItem(
    private val archivedRows: List<CombinedChatListRow>,
    private val showArchivedChatsState: MutableState<Boolean>
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // If the change flags show nothing changed and the composer is skipping, the entry row
        // from the previous composition is kept.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The count is taken when this composes, so it changes only when archivedRows does.
        val archivedCount = archivedRows.size
        composer.startReplaceGroup(207812127)
        // The callback depends only on the state holder. It is rebuilt when that holder changes,
        // and it only ever opens the archive.
        val invalid = composer.changed(value = showArchivedChatsState)
        var onOpenArchive = composer.rememberedValue()
        if (invalid || onOpenArchive === Composer.Companion.Empty) {
            onOpenArchive = {
                setShowArchivedChats(
                    showArchivedChatsState,
                    true
                )
            }
            composer.updateRememberedValue(onOpenArchive)
        }
        composer.endReplaceGroup()
        ChatArchiveEntryRow(archivedCount, onOpenArchive as () -> Unit, composer, 0)
    }
}
