/*
 * Runs one balance-source HTTP request on the IO dispatcher and returns its status with a body.
 * Method, timeouts and headers come from the request, and the body is read only for 2xx statuses
 * and left empty otherwise.
 */
package com.alnemex.android.wallet.balance

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WalletBalanceHttpUrlConnectionTransport : WalletBalanceHttpTransport {
  override suspend fun execute(request: WalletBalanceHttpRequest): WalletBalanceHttpResponse =
    withContext(Dispatchers.IO) {
      // A URL whose connection is not an HttpURLConnection fails here with IOException.
      val connection = URL(request.url).openConnection() as? HttpURLConnection
        ?: throw IOException("Balance source transport is unsupported")
      connection.requestMethod = request.method
      connection.connectTimeout = request.connectTimeoutMillis
      connection.readTimeout = request.readTimeoutMillis
      // A 3xx status is returned as it is, with an empty body.
      connection.instanceFollowRedirects = false
      connection.useCaches = false
      connection.doInput = true
      connection.setRequestProperty("Accept", request.accept)
      connection.setRequestProperty("User-Agent", request.userAgent)
      try {
        // Reading responseCode sends the request, and the finally block disconnects even when this
        // or the body read throws.
        val status = connection.responseCode
        val body = if (status in 200..299) {
          connection.inputStream.use { input -> input.readLimited(request.maximumResponseBytes) }
        } else {
          ByteArray(0)
        }
        WalletBalanceHttpResponse(statusCode = status, body = body)
      } finally {
        connection.disconnect()
      }
    }
}
