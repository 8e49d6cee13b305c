package com.alnemex.android.wallet.kns

/** HTTP transport supplied by the host. */
interface WalletKnsTrustedHttpTransport {
    /** Executes [request] and returns the response. */
    suspend fun execute(request: WalletKnsTrustedHttpRequest): WalletKnsTrustedHttpResponse
}
