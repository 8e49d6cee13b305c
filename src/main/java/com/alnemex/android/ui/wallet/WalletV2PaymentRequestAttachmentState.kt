/*
 * Pairs the visibility of the payment request attachment entry with the drawer height that goes
 * with it.
 */
package com.alnemex.android.ui.wallet

data class WalletV2PaymentRequestAttachmentState(
    val entryVisible: Boolean,
    val drawerHeightDp: Int,
) {
    companion object {
        private const val EnabledDrawerHeightDp = 214
        const val LegacyDrawerHeightDp = 150

        /**
         * With enabled true the entry is shown and the drawer is 214 dp; with false the entry is
         * hidden and the drawer uses the 150 dp legacy height.
         */
        fun fromGate(enabled: Boolean): WalletV2PaymentRequestAttachmentState = WalletV2PaymentRequestAttachmentState(
            entryVisible = enabled,
            drawerHeightDp = if (enabled) EnabledDrawerHeightDp else LegacyDrawerHeightDp,
        )
    }
}
