package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.profile.KnsProfileClient
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * After a KNS write, fetches the address's KNS profile again (the client caches it) and then bumps
 * the nonce, so views keyed on it reload. A failed fetch still bumps the nonce.
 */
internal fun requestKnsRefresh(
    wallet: WalletSummary,
    address: String,
    scope: CoroutineScope,
    context: Context,
    knsRefreshNonce: MutableState<Int>,
) {
    scope.launch {
        runCatching { KnsProfileClient(context.applicationContext).fetch(address, wallet.network) }
        knsRefreshNonce.value += 1
    }
}
