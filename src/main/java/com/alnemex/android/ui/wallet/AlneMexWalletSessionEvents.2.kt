package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
fun AlneMexWalletLogoutEffect(onLogout: () -> Unit) {
    // Keyed on Unit, so it collects once while composed; later onLogout lambdas are not picked up.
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
