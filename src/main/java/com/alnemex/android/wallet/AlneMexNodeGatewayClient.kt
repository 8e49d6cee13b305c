/*
 * Talks to a node gateway over HTTP JSON to fetch UTXOs for addresses, submit signed transactions,
 * read the mempool size and check health. Each public suspend method switches to the IO
 * dispatcher, builds a path and an optional JSON body, and passes through the two private
 * requestJson overloads. These join the normalized base URL, open the connection, write the body,
 * read the response from the stream that fits the status, and parse it. Non-2xx statuses, bodies
 * with ok set to false and non-JSON bodies all surface as IOException, preferring the gateway's
 * own error text.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.core.NativeSignedContextualMessageTransaction
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Both timeouts are in milliseconds; submitTimeoutMillis applies only to submitTransaction, and
 * requestTimeoutMillis applies to every other call.
 */
class AlneMexNodeGatewayClient(
    private val baseUrl: String = defaultBaseUrl,
    private val requestTimeoutMillis: Int = 1_200,
    private val submitTimeoutMillis: Int = 2_500,
) : KaspaUtxoSource, KaspaTransactionBroadcaster, KaspaMempoolInfoSource {
    override suspend fun fetchUtxos(address: String): List<NativeKaspaUtxo> = fetchUtxos(listOf(address))

    /**
     * Entries are trimmed and blank ones dropped, so [" addr ", ""] sends only "addr"; if nothing
     * is left, IllegalArgumentException is thrown before any network call.
     */
    suspend fun fetchUtxos(addresses: List<String>): List<NativeKaspaUtxo> = withContext(Dispatchers.IO) {
        val normalizedAddresses = addresses
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        require(normalizedAddresses.isNotEmpty()) { "Kaspa-Adresse fehlt." }

        val payload = JSONObject().put("addresses", JSONArray().apply {
            normalizedAddresses.forEach { put(it) }
        })
        val response = requestJson(path = "/v1/node/utxos", method = "POST", body = payload)
        // A response without "entries" is parsed as an empty array, which yields no UTXOs rather
        // than an error.
        return@withContext KaspaRestClient.parseUtxos(response.optJSONArray("entries") ?: JSONArray())
    }

    override suspend fun submitTransaction(transaction: NativeSignedContextualMessageTransaction): String = withContext(Dispatchers.IO) {
        // Use the supplied id only if it is 64 lowercase hex chars; otherwise derive it from the model JSON.
        val expectedTransactionId = transaction.transactionIdHex
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.length == 64 && it.all { char -> char in '0'..'9' || char in 'a'..'f' } }
            ?: KaspaTransactionIdCalculator.transactionIdHexFromModelJson(transaction.transactionModelJson)
        val payload = JSONObject()
            .put("transactionModelJson", transaction.transactionModelJson)
            .put("allowOrphan", transaction.allowOrphan)
            .apply {
                // The id is sent only when it was supplied or could be derived; otherwise the
                // gateway receives the model JSON alone.
                expectedTransactionId?.let { put("transactionIdHex", it) }
            }
        val response = requestJson(
            path = "/v1/node/submit-transaction",
            method = "POST",
            body = payload,
            timeoutMillis = submitTimeoutMillis,
        )
        // The returned id is trimmed and lowercased, the same normalization applied to the
        // supplied id above.
        val transactionId = response.optString("transactionId").trim().lowercase()
        // A success status without a transactionId field still counts as a failure.
        if (transactionId.isEmpty()) throw IOException("AlneMex node gateway returned an empty transaction id.")
        transactionId
    }

    override suspend fun fetchMempoolSize(): Long = withContext(Dispatchers.IO) {
        val response = requestJson(
            path = "/v1/node/mempool",
            method = "GET",
        )
        // A missing field reads as 0, and a negative value is clamped to 0.
        response.optLong("mempoolSize", 0L).coerceAtLeast(0L)
    }

    /**
     * Returns the gateway's parsed JSON unchanged, after the same status and ok checks as every
     * other call.
     */
    suspend fun health(): JSONObject = withContext(Dispatchers.IO) {
        requestJson(path = "/v1/node/health", method = "GET")
    }

    private fun requestJson(
        path: String,
        method: String,
        body: JSONObject? = null,
        timeoutMillis: Int = requestTimeoutMillis,
    ): JSONObject {
        val endpoint = "${normalizedBaseUrl()}$path"
        return requestJson(
            endpoint = URL(endpoint),
            method = method,
            requestBody = body,
            timeoutMillis = timeoutMillis,
        )
    }

    private fun requestJson(
        endpoint: URL,
        method: String,
        requestBody: JSONObject?,
        timeoutMillis: Int,
    ): JSONObject {
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            instanceFollowRedirects = true
            connectTimeout = timeoutMillis
            readTimeout = timeoutMillis
            setRequestProperty("Accept", "application/json")
            // doOutput and Content-Type are set only when a body exists, so GET requests carry no
            // body.
            if (requestBody != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            if (requestBody != null) {
                connection.outputStream.use { output ->
                    output.write(requestBody.toString().toByteArray(Charsets.UTF_8))
                }
            }
            // The body is read and parsed even on error statuses, so the gateway's error text can
            // become the exception message.
            val statusCode = connection.responseCode
            val raw = readResponseBody(connection)
            val json = parseJsonResponse(raw, statusCode)
            // A 2xx response still fails when its JSON has "ok": false. A missing "ok" counts as
            // success, and an empty body parses to an empty object, which passes on 2xx.
            if (statusCode !in 200..299 || !json.optBoolean("ok", true)) {
                throw IOException(
                    json.optString("error").ifBlank { "AlneMex node gateway request failed ($statusCode)." }
                )
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    private fun readResponseBody(connection: HttpURLConnection): String {
        // The connection caches responseCode after the first read, so calling it again does not
        // resend the request.
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            // errorStream can be null; inputStream is then tried, and for an error status it
            // throws IOException.
            connection.errorStream ?: connection.inputStream
        }
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    private fun parseJsonResponse(raw: String, statusCode: Int): JSONObject {
        val trimmed = raw.trim()
        // An empty body maps to an empty object, so the status check in requestJson decides the
        // outcome.
        if (trimmed.isEmpty()) return JSONObject()
        return try {
            JSONObject(trimmed)
        } catch (e: JSONException) {
            throw IOException(
                if (statusCode in 200..299) "AlneMex node gateway returned a non-JSON response."
                else "AlneMex node gateway request failed ($statusCode).",
            )
        }
    }

    private fun normalizedBaseUrl(): String {
        return baseUrl.trim().ifEmpty { defaultBaseUrl }.trimEnd('/')
    }

    companion object {
        private const val defaultBaseUrl = "https://node.gateway.example"
    }
}
