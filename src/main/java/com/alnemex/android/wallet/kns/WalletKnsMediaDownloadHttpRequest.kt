/*
 * Holds one media download request's URL, method and headers, and toString hides all of them.
 */
package com.alnemex.android.wallet.kns

import java.net.URL

public class WalletKnsMediaDownloadHttpRequest(
    public val url: URL,
    public val method: String,
    public val headers: Map<String, String>,
) {
    override fun toString(): String = "WalletKnsMediaDownloadHttpRequest(value=[redacted])"
}
