package com.alnemex.android.ui.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChatVisibleMessagePolicyTest {
    // Viewport 0..1000: "a" fully shown, "b" shows 20 of 100 px, "c" shows 400 of a 2000 px row.
    private val viewport = ChatVisibleItemsSnapshot(
        items = listOf(
            ChatVisibleItemSnapshot("a", offset = 100, size = 100),
            ChatVisibleItemSnapshot("b", offset = -80, size = 100),
            ChatVisibleItemSnapshot("c", offset = 600, size = 2_000),
        ),
        viewportStartOffset = 0,
        viewportEndOffset = 1_000,
    )

    @Test
    fun onlyRowsShownEnoughCountAsRead() {
        assertEquals(setOf("a", "c"), ChatVisibleMessagePolicy.sufficientlyVisibleKeys(viewport))
        assertEquals(2, ChatVisibleMessagePolicy.lastVisibleRowIndex(listOf("b", "a", "c"), viewport))
        // No row keys (a harmless mistake) gives nothing to compare.
        assertNull(ChatVisibleMessagePolicy.lastVisibleRowIndex(emptyList(), viewport))
    }
}
