package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The Pulse tab of [HomeState]: the board feed, posts, replies and authors. */
@Composable
internal fun ColumnScope.HomePulseTab(home: HomeState) {
    home.wallet?.let { PulseTab(it, home.walletRepository) }
}
