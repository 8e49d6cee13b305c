/*
 * Holds one outgoing HTTP request for the transport. toString redacts the URL, headers and body,
 * and omits the method.
 */
package com.alnemex.android.wallet.kns

import java.net.URL

class WalletKnsImageProviderHttpRequest(
    val url: URL,
    val method: String,
    val headers: Map<String, String>,
    val body: ByteArray,
) { override fun toString(): String = "WalletKnsImageProviderHttpRequest(url=[redacted], headers=[redacted], body=[redacted])"
}
