/*
 * Request passed to the host HTTP transport: URL, method, headers and body.
 */
package com.alnemex.android.wallet.kns

import java.net.URL

data class WalletKnsTrustedHttpRequest(
    val url: URL,
    val method: String,
    val headers: Map<String, String>,
    val body: ByteArray,
)
