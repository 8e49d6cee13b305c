package com.alnemex.android.ui.wallet

// Default key provider for lazy list items: no explicit key.
object WalletV2PaymentExportNoKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
