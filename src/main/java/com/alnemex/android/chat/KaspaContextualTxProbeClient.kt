/*
 * Fetches a sender's recent full transactions from a Kaspa REST indexer and keeps only those whose
 * payload parses as a Kasia contextual message. The suspend function does blocking HTTP on the IO
 * dispatcher, then hands the JSON array to parseFullTransactions, which sits on the companion and
 * needs no instance. Each kept entry carries the alias, its indexer hex form and the body
 * re-encoded as hex.
 */
package com.alnemex.android.chat

import com.alnemex.android.protocol.Hex
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.protocol.KasiaPayloadType
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class KaspaContextualTxProbeClient(
    private val baseUrl: String = "https://api.kaspa.org",
) {
    suspend fun fetchRecentContextualMessagesBySender(
        senderAddress: String,
        limit: Int = 25,
    ): List<IndexerContextualMessage> = withContext(Dispatchers.IO) {
        val sender = senderAddress.trim()
        require(sender.isNotEmpty()) { "Sender-Adresse fehlt." }
        // Out-of-range limits are clamped: 0 becomes 1 and 100 becomes 50.
        val boundedLimit = limit.coerceIn(1, 50)
        val connection = (URL("$baseUrl/addresses/$sender/full-transactions?limit=$boundedLimit&offset=0&resolve_previous_outpoints=no").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
        }
        try {
            val code = connection.responseCode
            // The error body is read only for the exception message; a null errorStream gives
            // empty text.
            val responseText = if (code in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            if (code !in 200..299) {
                throw IllegalStateException("Kaspa tx probe failed ($code): $responseText")
            }

            // A body that is not a JSON array makes JSONArray throw, and that error reaches the
            // caller after disconnect.
            parseFullTransactions(
                senderAddress = sender,
                json = JSONArray(responseText),
            )
        } finally {
            // Runs on success and on every thrown error.
            connection.disconnect()
        }
    }

    companion object {
        fun parseFullTransactions(
            senderAddress: String,
            json: JSONArray,
        ): List<IndexerContextualMessage> = buildList {
            for (index in 0 until json.length()) {
                // Non-object entries and those lacking an id or payload are skipped rather than
                // failing the whole batch.
                val item = json.optJSONObject(index) ?: continue
                val txId = item.optString("transaction_id").trim()
                val payload = item.optString("payload").trim()
                if (txId.isEmpty() || payload.isEmpty()) {
                    continue
                }
                val parsed = KasiaPayload.parseTransport(payload)
                if (parsed.type != KasiaPayloadType.ContextualMessage) {
                    continue
                }
                val alias = parsed.alias?.trim()?.takeIf(String::isNotEmpty) ?: continue
                val body = parsed.body?.trim()?.takeIf(String::isNotEmpty) ?: continue
                val receiverAlias = IndexerChatClient.aliasToIndexerHex(alias)
                add(
                    IndexerContextualMessage(
                        txId = txId,
                        sender = senderAddress,
                        alias = alias,
                        aliasHex = receiverAlias,
                        blockTime = item.optLong("block_time").takeIf { it > 0L },
                        messagePayload = Hex.encode(body.toByteArray(Charsets.UTF_8)),
                    ),
                )
            }
        }
    }
}
