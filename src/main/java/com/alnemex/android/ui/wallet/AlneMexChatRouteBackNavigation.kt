/*
 * The gesture back handler is enabled only while a chat route is active, and it forwards back
 * events to onBack.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.alnemex.android.AlneMexGestureBackHandler

@Composable
fun AlneMexChatRouteBackHost(
    route: AlneMexActiveChatRoute,
    onBack: () -> Unit
) {
    AlneMexGestureBackHandler(enabled = route != AlneMexActiveChatRoute.None, onBack = remember(onBack) { { onBack() } })
}
