/*
 * Holds one provider HTTP response with its status, content type, body and final URL. toString
 * prints only redacted placeholders.
 */
package com.alnemex.android.wallet.kns

import java.net.URL

class WalletKnsImageProviderHttpResponse(
    val statusCode: Int,
    val contentType: String?,
    val body: ByteArray,
    val responseUrl: URL,
) { override fun toString(): String = "WalletKnsImageProviderHttpResponse(url=[redacted], headers=[redacted], body=[redacted])"
}
