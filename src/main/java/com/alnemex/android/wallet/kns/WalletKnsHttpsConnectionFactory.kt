/*
 * Single-method factory for HTTPS connections, so callers can pass a lambda.
 */
package com.alnemex.android.wallet.kns

import java.net.URL

import javax.net.ssl.HttpsURLConnection

fun interface WalletKnsHttpsConnectionFactory {
    fun open(url: URL): HttpsURLConnection
}
