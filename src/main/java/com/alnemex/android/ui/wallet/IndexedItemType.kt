package com.alnemex.android.ui.wallet

/**
 * Content-type lookup for the archive list, indexed the same as items.
 */
private class IndexedItemType(
    private val items: List<GroupMediaEditorArchiveItem>
) : (Int) -> Any? {
    // Every row shares the same (null) content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
