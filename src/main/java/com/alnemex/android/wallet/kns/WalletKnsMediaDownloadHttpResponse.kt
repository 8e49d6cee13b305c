/*
 * Holds what a transport read back for one request; toString hides every field, including the body
 * bytes.
 */
package com.alnemex.android.wallet.kns

import java.net.URL

public class WalletKnsMediaDownloadHttpResponse(
    public val statusCode: Int,
    public val body: ByteArray,
    public val responseUrl: URL,
    public val contentType: String?,
    public val contentEncoding: String?,
    public val contentLength: Long?,
) {
    override fun toString(): String = "WalletKnsMediaDownloadHttpResponse(value=[redacted])"
}
