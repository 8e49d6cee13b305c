/*
 * Suspending callback that jumps the given chat list straight to its first item, without
 * animation.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CoroutineScope

internal class ChatListScrollToTop(
    private val chatListStateList: androidx.compose.foundation.lazy.LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
                chatListStateList.scrollToItem(0)
    }
}
