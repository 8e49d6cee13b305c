/*
 * Starts address creation by handing each of its six arguments, by name and unchanged, to
 * createAddress; it adds no logic of its own, so any change in behaviour belongs in createAddress.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletPrivateAddressAllocation
import com.alnemex.android.wallet.WalletRepository

private suspend fun startAddressCreation(
    previewMode: Boolean,
    setActiveAllocation: (WalletPrivateAddressAllocation?) -> Unit,
    setNoticeText: (String) -> Unit,
    setIsWorking: (Boolean) -> Unit,
    setShowsCreateError: (Boolean) -> Unit,
    repository: WalletRepository,
) {
    createAddress(
        previewMode = previewMode,
        setActiveAllocation = setActiveAllocation,
        setNoticeText = setNoticeText,
        setIsWorking = setIsWorking,
        setShowsCreateError = setShowsCreateError,
        repository = repository,
    )
}
