/*
 * Opens connections with Proxy.NO_PROXY, so no proxy is ever used. Anything that does not open as
 * an HttpsURLConnection goes to clientFail as InvalidEndpoint.
 */
package com.alnemex.android.wallet.kns

import java.net.Proxy
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object WalletKnsPlatformHttpsConnectionFactory : WalletKnsHttpsConnectionFactory {
    /**
     * A plain http URL opens a non-HTTPS connection, so the safe cast yields null.
     */
    override fun open(url: URL): HttpsURLConnection =
        (url.openConnection(Proxy.NO_PROXY) as? HttpsURLConnection)
            ?: clientFail(WalletKnsImageProviderClientFailure.InvalidEndpoint)

    override fun toString(): String = "WalletKnsPlatformHttpsConnectionFactory([redacted])"
}
