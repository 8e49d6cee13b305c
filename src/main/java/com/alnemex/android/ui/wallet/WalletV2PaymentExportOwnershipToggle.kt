package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.ledger.PaymentExportBoundAddress

/**
 * Binds one row's address, so each row's callback toggles exactly that address string.
 */
internal class WalletV2PaymentExportOwnershipToggle(
    private val controller: WalletV2PaymentExportController,
    private val address: PaymentExportBoundAddress
) : (Boolean) -> Unit {
    // The checked value is ignored; the controller flips the selection itself.
    override fun invoke(checked: Boolean) {
        controller.toggleOwnershipAddress(address.address)
    }
}
