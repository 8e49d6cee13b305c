/*
 * Performs one media download request, with the caller capping how many body bytes may come back.
 */
package com.alnemex.android.wallet.kns

public interface WalletKnsMediaDownloadHttpTransport {
    public suspend fun execute(
        request: WalletKnsMediaDownloadHttpRequest,
        maximumResponseBytes: Int,
    ): WalletKnsMediaDownloadHttpResponse
}
