package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletPrivateAddressAllocation
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Allocates a new private receive address, as the private-receive screen does: preview mode shows
 * the sample address without IO, a null or failed allocation shows the create error.
 */
internal suspend fun createAddress(
    previewMode: Boolean,
    setActiveAllocation: (WalletPrivateAddressAllocation?) -> Unit,
    setNoticeText: (String) -> Unit,
    setIsWorking: (Boolean) -> Unit,
    setShowsCreateError: (Boolean) -> Unit,
    repository: WalletRepository,
) {
    // The copied notice is cleared so it does not seem to refer to the next address.
    setNoticeText("")
    if (previewMode) {
        setActiveAllocation(walletV2PrivateReceivePreviewAllocation)
        return
    }
    setIsWorking(true)
    setShowsCreateError(false)
    runCatching {
        withContext(Dispatchers.IO) { repository.allocateWalletV2PrivateReceiveAddress() }
    }.onSuccess {
        setActiveAllocation(it)
        if (it == null) setShowsCreateError(true)
    }.onFailure { setShowsCreateError(true) }
    setIsWorking(false)
}
