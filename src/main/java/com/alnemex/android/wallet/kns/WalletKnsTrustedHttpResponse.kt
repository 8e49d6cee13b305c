/*
 * Response from the transport: status code, body and the responding URL.
 */
package com.alnemex.android.wallet.kns

import java.net.URL

data class WalletKnsTrustedHttpResponse(
    val statusCode: Int,
    val body: ByteArray,
    val responseUrl: URL,
)
