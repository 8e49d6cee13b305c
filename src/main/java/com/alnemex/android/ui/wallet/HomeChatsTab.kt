package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The Chats tab of [HomeState]: direct chats and groups. */
@Composable
internal fun ColumnScope.HomeChatsTab(home: HomeState) {
    val rootUiState = remember { AlneMexRootUiState() }
    home.wallet?.let { ChatsTab(it, home.walletRepository, rootUiState) }
}
