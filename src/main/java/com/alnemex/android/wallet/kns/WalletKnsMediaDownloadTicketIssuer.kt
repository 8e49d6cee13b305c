/*
 * Contract that may suspend while turning a handle and verified provider receipt into a download
 * ticket, or null.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsMediaDownloadTicketIssuer {
    suspend fun mediaDownloadTicket(
        handle: String,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    ): WalletKnsMediaDownloadTicket?
}
