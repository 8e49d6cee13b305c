package com.alnemex.android.ui.wallet

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alnemex.android.core.CoreNetwork

internal suspend fun resolveSavedContact(context: Context, rootUiState: AlneMexRootUiState, activeNetwork: MutableState<CoreNetwork>): ResolvedManualContactAddress {
    // Reads contactAddress and the network value once, at call time; later changes are not seen.
    return resolveManualContactAddress(
        context = context.applicationContext,
        address = rootUiState.contactAddress,
        network = activeNetwork.value,
    )
}
