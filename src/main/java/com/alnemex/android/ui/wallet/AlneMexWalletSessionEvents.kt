/*
 * Broadcasts app-wide logout and reload requests as Unit events through two shared flows, which
 * two composables collect while they stay in composition. A request emitted while no composable is
 * collecting is lost, because the flows keep no replay.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

object AlneMexWalletSessionEvents {
    /**
     * One buffer slot lets tryEmit succeed without suspending; a request that arrives while a
     * collector's slot is still full is dropped.
     */
    private val mutableLogoutRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val mutableReloadRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val logoutRequests: SharedFlow<Unit> = mutableLogoutRequests.asSharedFlow()
    val reloadRequests: SharedFlow<Unit> = mutableReloadRequests.asSharedFlow()

    fun requestLogout() {
        mutableLogoutRequests.tryEmit(Unit)
    }

    fun requestReload() {
        mutableReloadRequests.tryEmit(Unit)
    }
}

@Composable
fun AlneMexWalletLogoutEffect(onLogout: () -> Unit) {
    // Keyed on Unit, so collection starts once on entry, is cancelled on leaving, and keeps
    // calling the onLogout captured at first composition.
    LaunchedEffect(Unit) {
        AlneMexWalletSessionEvents.logoutRequests.collect { onLogout() }
    }
}

@Composable
fun AlneMexWalletReloadEffect(onReload: () -> Unit) {
    LaunchedEffect(Unit) {
        AlneMexWalletSessionEvents.reloadRequests.collect { onReload() }
    }
}
