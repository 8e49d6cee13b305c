/*
 * Turns a handle and a verified receipt into presented media. A download ticket is requested, the
 * downloader fetches the media with it, and its fields are passed into WalletKnsPresentedMedia. A
 * null ticket is reported as a NotFound journal failure.
 */
package com.alnemex.android.wallet.kns

class WalletKnsJournalBackedMediaPresentationLoader(
    private val ticketIssuer: WalletKnsMediaDownloadTicketIssuer,
    private val downloader: WalletKnsMediaDownloader,
) : WalletKnsMediaPresentationLoader {

    override suspend fun loadPresentationMedia(
        handle: String,
        verifiedReceipt: WalletKnsImageProviderReceiptVerification,
    ): WalletKnsPresentedMedia {
        val ticket = ticketIssuer.mediaDownloadTicket(handle, verifiedReceipt)
            ?: journalFail(WalletKnsMediaUploadJournalFailure.NotFound)
        val media = downloader.download(ticket)
        return WalletKnsPresentedMedia(
            bitmap = media.bitmap,
            kind = media.kind,
            width = media.width,
            height = media.height,
            mediaSha256 = media.mediaSha256,
            referenceSha256 = media.referenceSha256,
        )
    }

    /**
     * Shows no constructor state, so the issuer and downloader never appear in string output.
     */
    override fun toString(): String = "WalletKnsJournalBackedMediaPresentationLoader(configuration=[redacted])"
}
