/*
 * Callback with no arguments that toggles selection for one captured item by passing it to
 * onToggleSelection.
 */
package com.alnemex.android.ui.wallet

import kotlin.Unit

internal class ChatMediaGalleryLinksToggle(
    private val onToggleSelection: (SqlChatGalleryItem) -> Unit,
    private val item: SqlChatGalleryItem,
) : () -> Unit {
    override operator fun invoke() {
        onToggleSelection(item)
    }
}
