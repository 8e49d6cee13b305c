/*
 * Loads presented media for a handle once its provider receipt has been verified.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsMediaPresentationLoader {
    suspend fun loadPresentationMedia(
        handle: String,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification
    ): WalletKnsPresentedMedia
}
