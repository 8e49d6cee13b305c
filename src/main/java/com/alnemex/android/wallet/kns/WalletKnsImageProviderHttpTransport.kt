/*
 * Suspends while sending one request and returns its response. Implementations supply the actual
 * networking.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsImageProviderHttpTransport {
    suspend fun execute(
        request: WalletKnsImageProviderHttpRequest,
    ): WalletKnsImageProviderHttpResponse
}
