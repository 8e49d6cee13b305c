/*
 * Asks a Kaspa REST service whether one address has activity, running the blocking HTTP work on
 * the IO dispatcher. The address is trimmed and lowercased, checked against the prefix for the
 * chosen network, and sent as a one-element "addresses" JSON array in a POST body. A non-2xx
 * status raises IOException. Otherwise the response text, read with a 65,536 limit passed to
 * readUtf8Limited, goes to parseKaspaAddressActivityResponse together with the normalized address.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class KaspaAddressActivityClient(
    private val userAgent: String = "AlneMex-Android/1.1.0",
) : WalletAddressActivitySource {

    override suspend fun activity(
        address: String,
        network: CoreNetwork,
    ): WalletAddressActivity = withContext(Dispatchers.IO) {
        // Locale.US keeps lowercasing independent of the device locale, so " Kaspa:QR…" becomes
        // "kaspa:qr…" for both the prefix check and the request.
        val normalized = address.trim().lowercase(Locale.US)
        // Throws IllegalArgumentException when the address belongs to the other network, before
        // any request is made.
        require(normalized.startsWith(if (network == CoreNetwork.Testnet) "kaspatest:" else "kaspa:"))

        val baseUrl = if (network == CoreNetwork.Testnet) {
            "https://api-tn10.kaspa.org"
        } else {
            "https://api.kaspa.org"
        }
        val requestBody = JSONObject()
            .put("addresses", JSONArray().put(normalized))
            .toString()
            .toByteArray(Charsets.UTF_8)

        val connection = (URL("$baseUrl/addresses/active").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5_000
            readTimeout = 8_000
            doOutput = true
            // Sends a Content-Length taken from the already-built body instead of chunking it.
            setFixedLengthStreamingMode(requestBody.size)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", userAgent)
        }

        try {
            connection.outputStream.use { it.write(requestBody) }
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IOException("Kaspa address activity HTTP $status")
            }
            val output = connection.inputStream.use { input ->
                input.readUtf8Limited(64 * 1024)
            }
            parseKaspaAddressActivityResponse(output, normalized)
        } finally {
            // Runs after success and after any failure, including the status IOException.
            connection.disconnect()
        }
    }
}
