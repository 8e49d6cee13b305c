/*
 * Wraps a JSON-over-HTTP indexer for wallet chat data and public contact profiles. Each public
 * suspend function moves to the IO dispatcher, trims and checks its input, clamps the limit and
 * URL-encodes addresses. It then builds a GET path for requestArray and turns the returned array
 * into model objects through the companion parsers. Contextual-message queries send the alias as
 * hex of its first 16 UTF-8 bytes, and results keep the caller's alias text where one was given.
 * The only shared state is baseUrl, and every request opens and disconnects its own connection.
 */
package com.alnemex.android.chat

import com.alnemex.android.protocol.Hex
import com.alnemex.android.protocol.KasiaPayload
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paths passed to requestArray all start with '/', and requestArray trims trailing slashes off
 * baseUrl again, so a caller-supplied base ending in '/' does not produce a double slash.
 */
class IndexerChatClient(
    private val baseUrl: String = "https://indexer.example".trimEnd('/')
) {
    /**
     * Runs sequentially on one IO thread: one contextual request per distinct alias, one per
     * distinct sender/alias pair, then four handshake and payment requests. Any failing request
     * throws and the whole snapshot is lost. A blank address throws IllegalArgumentException
     * before any network call.
     */
    suspend fun fetchWalletSnapshot(
        address: String,
        limit: Int = 30,
        contextualAliases: List<String> = emptyList(),
        incomingContextualQueries: List<IndexerContextualQuery> = emptyList()
    ): IndexerChatSnapshot = withContext(Dispatchers.IO) {
        val cleanAddress = address.trim()
        require(cleanAddress.isNotEmpty()) { "Wallet-Adresse fehlt." }
        // For example, 0 becomes 1 and 100 becomes 50. The bound applies per request, so merged
        // contextual lists can hold more than boundedLimit messages when several aliases are
        // queried.
        val boundedLimit = limit.coerceIn(1, 50)
        val encodedAddress = URLEncoder.encode(cleanAddress, Charsets.UTF_8.name())
        // Messages this wallet sent under its own aliases, which is why they become
        // outgoingContextualMessages. Trimming before distinct makes "a" and " a " one request,
        // and distinctBy keeps the first copy of a transaction returned under more than one alias.
        val walletContextual = contextualAliases
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .flatMap { alias ->
                fetchContextualMessagesByEncodedSender(encodedAddress, alias, boundedLimit)
            }
            .distinctBy { it.txId }
        // Unlike fetchContextualMessagesBySender, a query with a blank sender or alias is dropped
        // silently instead of throwing.
        val incomingContextual = incomingContextualQueries
            .mapNotNull { query ->
                val sender = query.senderAddress.trim()
                val alias = query.alias.trim()
                if (sender.isEmpty() || alias.isEmpty()) {
                    null
                } else {
                    sender to alias
                }
            }
            .distinct()
            .flatMap { (sender, alias) ->
                val encodedSender = URLEncoder.encode(sender, Charsets.UTF_8.name())
                fetchContextualMessagesByEncodedSender(encodedSender, alias, boundedLimit)
            }
            .distinctBy { it.txId }

        // The four constructor-argument requests run in the order written, after the contextual
        // requests above have finished.
        IndexerChatSnapshot(
            incomingHandshakes = parseHandshakes(
                requestArray("/handshakes/by-receiver?address=$encodedAddress&limit=$boundedLimit")
            ),
            outgoingHandshakes = parseHandshakes(
                requestArray("/handshakes/by-sender?address=$encodedAddress&limit=$boundedLimit")
            ),
            incomingPayments = parsePayments(
                requestArray("/payments/by-receiver?address=$encodedAddress&limit=$boundedLimit")
            ),
            outgoingPayments = parsePayments(
                requestArray("/payments/by-sender?address=$encodedAddress&limit=$boundedLimit")
            ),
            incomingContextualMessages = incomingContextual,
            outgoingContextualMessages = walletContextual
        )
    }

    /**
     * Takes an already encoded address so callers encode only once. An alias that is empty after
     * trimming gives empty hex and returns without a request. Passing requestedAlias labels the
     * results with the full alias, even when only its first 16 bytes were sent.
     */
    private fun fetchContextualMessagesByEncodedSender(
        encodedAddress: String,
        alias: String,
        limit: Int
    ): List<IndexerContextualMessage> {
        val aliasHex = alias.toIndexerAliasHex()
        if (aliasHex.isEmpty()) return emptyList()
        return parseContextualMessages(
            requestArray("/contextual-messages/by-sender?address=$encodedAddress&alias=$aliasHex&limit=$limit"),
            requestedAlias = alias
        )
    }

    /**
     * Single-alias entry point; unlike the snapshot path, a blank sender or alias throws instead
     * of being skipped.
     */
    suspend fun fetchContextualMessagesBySender(
        senderAddress: String,
        alias: String,
        limit: Int = 10
    ): List<IndexerContextualMessage> = withContext(Dispatchers.IO) {
        val cleanAddress = senderAddress.trim()
        val cleanAlias = alias.trim()
        require(cleanAddress.isNotEmpty()) { "Sender-Adresse fehlt." }
        require(cleanAlias.isNotEmpty()) { "Kontext-Alias fehlt." }
        val encodedAddress = URLEncoder.encode(cleanAddress, Charsets.UTF_8.name())
        fetchContextualMessagesByEncodedSender(encodedAddress, cleanAlias, limit.coerceIn(1, 50))
    }

    /**
     * Allows up to 100 results, unlike the 50 used elsewhere. No requestedAlias is passed, so each
     * message's alias is decoded from its hex.
     */
    suspend fun fetchContactRequestInboxMessages(
        walletAddress: String,
        limit: Int = 50
    ): List<IndexerContextualMessage> = withContext(Dispatchers.IO) {
        val cleanAddress = walletAddress.trim()
        require(cleanAddress.isNotEmpty()) { "Wallet-Adresse fehlt." }
        val boundedLimit = limit.coerceIn(1, 100)
        val encodedAddress = URLEncoder.encode(cleanAddress, Charsets.UTF_8.name())
        parseContextualMessages(
            requestArray("/contextual-messages/contact-request-inbox?wallet_address=$encodedAddress&limit=$boundedLimit")
        )
    }

    /**
     * Only the length of 64 is checked, not that the characters are hex. Lowercasing makes
     * differently cased IDs build the same query.
     */
    suspend fun fetchContextualMessageByTxId(
        txId: String,
        senderAddress: String? = null
    ): IndexerContextualMessage? = withContext(Dispatchers.IO) {
        val cleanTxId = txId.trim().lowercase()
        require(cleanTxId.length == 64) { "Transaktions-ID ist ungueltig." }
        // Adds an optional "&sender=" parameter, or nothing when the sender is null or blank.
        val encodedSender = senderAddress
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { "&sender=${URLEncoder.encode(it, Charsets.UTF_8.name())}" }
            .orEmpty()
        // The response may hold several messages, so only one whose txId equals the requested ID,
        // ignoring case, is returned; null if none does.
        parseContextualMessages(
            requestArray("/contextual-messages/by-txid?tx_id=$cleanTxId$encodedSender")
        ).firstOrNull { it.txId.equals(cleanTxId, ignoreCase = true) }
    }

    /**
     * The scope parameter is the hex of the UTF-8 bytes of publicContactRegisterScope. The parser
     * keeps one entry per owner and, by default, drops profiles not marked public.
     */
    suspend fun fetchPublicContactRegister(
        query: String? = null,
        limit: Int = 80
    ): List<PublicContactRegisterEntry> = withContext(Dispatchers.IO) {
        val cleanQuery = query?.trim()?.takeIf { it.isNotEmpty() }
        val boundedLimit = limit.coerceIn(1, 200)
        val scope = Hex.encode(publicContactRegisterScope.toByteArray(Charsets.UTF_8))
        val encodedQuery = cleanQuery
            ?.let { "&q=${URLEncoder.encode(it, Charsets.UTF_8.name())}" }
            .orEmpty()
        parsePublicContactRegisterEntries(
            requestArray("/self-stash/by-scope?scope=$scope&limit=$boundedLimit&block_time=0$encodedQuery")
        )
    }

    /**
     * includeNonPublic lets an owner see their own hidden profile. firstOrNull returns the highest
     * block time after the parser's sort.
     */
    suspend fun fetchPublicContactRegisterForOwner(
        ownerAddress: String,
        limit: Int = 20
    ): PublicContactRegisterEntry? = withContext(Dispatchers.IO) {
        val cleanOwner = ownerAddress.trim()
        require(cleanOwner.isNotEmpty()) { "Wallet-Adresse fehlt." }
        val boundedLimit = limit.coerceIn(1, 50)
        val encodedOwner = URLEncoder.encode(cleanOwner, Charsets.UTF_8.name())
        val scope = Hex.encode(publicContactRegisterScope.toByteArray(Charsets.UTF_8))
        parsePublicContactRegisterEntries(
            requestArray("/self-stash/by-owner?owner=$encodedOwner&scope=$scope&limit=$boundedLimit"),
            includeNonPublic = true
        ).firstOrNull()
    }

    /**
     * Blocking call; every caller in this class runs it inside withContext(Dispatchers.IO).
     */
    private fun requestArray(path: String): JSONArray {
        val url = URL("${baseUrl.trimEnd('/')}$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "AlneMex-Android/1.1.0")
        }

        try {
            val responseCode = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null, leaving an empty body.
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val body = stream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()

            // At most 300 characters of the error body go into the IOException message.
            if (responseCode !in 200..299) {
                throw IOException(
                    "Indexer API GET ${url.file} failed with HTTP $responseCode: ${body.take(300)}"
                )
            }

            // A body that is not a JSON array, such as an empty 200 response, throws JSONException
            // rather than IOException.
            return JSONArray(body)
        } finally {
            // Runs on success and on every exception, so no connection is left open.
            connection.disconnect()
        }
    }

    companion object {
        private const val publicContactRegisterScope = "public_contact_profile_v1"

        /**
         * Non-object elements and entries lacking tx_id, sender or receiver are skipped; the
         * remaining entries keep server order.
         */
        fun parseHandshakes(json: JSONArray): List<IndexerHandshake> = buildList {
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: continue
                val txId = item.optString("tx_id").trim()
                val sender = item.optString("sender").trim()
                val receiver = item.optString("receiver").trim()
                if (txId.isEmpty() || sender.isEmpty() || receiver.isEmpty()) continue
                add(
                    IndexerHandshake(
                        txId = txId,
                        sender = sender,
                        receiver = receiver,
                        blockTime = item.optNullableLong("block_time"),
                        messagePayload = item.optNullableString("message_payload")
                    )
                )
            }
        }

        /**
         * Only tx_id and receiver are required; sender, amount and message may be null.
         */
        fun parsePayments(json: JSONArray): List<IndexerPayment> = buildList {
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: continue
                val txId = item.optString("tx_id").trim()
                val receiver = item.optString("receiver").trim()
                if (txId.isEmpty() || receiver.isEmpty()) continue
                add(
                    IndexerPayment(
                        txId = txId,
                        sender = item.optNullableString("sender"),
                        receiver = receiver,
                        amount = item.optNullableLong("amount"),
                        message = item.optNullableString("message"),
                        blockTime = item.optNullableLong("block_time"),
                        messagePayload = item.optNullableString("message_payload")
                    )
                )
            }
        }

        /**
         * alias is requestedAlias when non-blank, otherwise the decoded aliasHex, and an empty
         * string if decoding yields nothing.
         */
        fun parseContextualMessages(
            json: JSONArray,
            requestedAlias: String? = null
        ): List<IndexerContextualMessage> = buildList {
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: continue
                val txId = item.optString("tx_id").trim()
                val sender = item.optString("sender").trim()
                val aliasHex = item.optString("alias").trim()
                if (txId.isEmpty() || sender.isEmpty() || aliasHex.isEmpty()) continue
                add(
                    IndexerContextualMessage(
                        txId = txId,
                        sender = sender,
                        alias = requestedAlias?.trim().orEmpty().ifEmpty { decodeUtf8HexOrNull(aliasHex).orEmpty() },
                        aliasHex = aliasHex,
                        blockTime = item.optNullableLong("block_time"),
                        messagePayload = item.optNullableString("message_payload")
                    )
                )
            }
        }

        fun aliasToIndexerHex(alias: String): String = alias.toIndexerAliasHex()

        /**
         * Rebuilds a contextual payload string: alias from the message or its hex, body from
         * messagePayload decoded as UTF-8 text. Returns null when either is blank.
         */
        fun contextualPayloadEnvelope(message: IndexerContextualMessage): String? {
            val alias = message.alias.ifBlank { decodeUtf8HexOrNull(message.aliasHex).orEmpty() }
            val body = message.messagePayload?.let(::decodeUtf8HexOrNull).orEmpty()
            if (alias.isBlank() || body.isBlank()) return null
            return KasiaPayload.contextualMessage(alias = alias, encryptedPayload = body)
        }

        /**
         * Accepts snake_case and camelCase keys. Owners are lowercased, so "KaspA:x" and "kaspa:x"
         * collapse into one entry.
         */
        fun parsePublicContactRegisterEntries(
            json: JSONArray,
            includeNonPublic: Boolean = false
        ): List<PublicContactRegisterEntry> {
            val entriesByOwner = linkedMapOf<String, PublicContactRegisterEntry>()

            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index) ?: continue
                val txId = item.optNullableString("tx_id")
                    ?: item.optNullableString("txId")
                    ?: continue
                // Tries owner, owner_address, then ownerAddress; an entry with none of them
                // non-blank is skipped.
                val owner = (
                    item.optNullableString("owner")
                        ?: item.optNullableString("owner_address")
                        ?: item.optNullableString("ownerAddress")
                    )
                    ?.trim()
                    ?.lowercase()
                    ?.takeIf { it.isNotEmpty() }
                    ?: continue
                val blockTime = item.optNullableLong("block_time") ?: item.optNullableLong("blockTime")
                val payloadHex = item.optNullableString("stashed_data")
                    ?: item.optNullableString("stashedData")
                    ?: continue
                // Undecodable payloads and profiles with a blank displayName never reach the map.
                val profile = decodePublicContactRegisterProfile(payloadHex) ?: continue
                if (profile.displayName.isBlank()) continue
                val entry = PublicContactRegisterEntry(
                    ownerAddress = owner,
                    txId = txId.trim().lowercase(),
                    blockTime = blockTime,
                    profile = profile
                )
                // Keep only the newest entry per owner.
                val existing = entriesByOwner[owner]
                // Compares block time, falling back to updatedAtMillis; for example, an entry at
                // block time 200 replaces one at 100. The strict > keeps the earlier element on
                // ties.
                if (existing == null || entry.publicRegisterSortTime() > existing.publicRegisterSortTime()) {
                    entriesByOwner[owner] = entry
                }
            }

            // Filtering comes after deduplication, so an owner whose newest entry is not public
            // disappears even if an older public entry exists. Entries are sorted newest block
            // time first, null treated as 0, with ties ordered by lowercase display name.
            return entriesByOwner.values
                .filter { includeNonPublic || it.profile.isPublic }
                .sortedWith(
                    compareByDescending<PublicContactRegisterEntry> { it.blockTime ?: 0L }
                        .thenBy { it.profile.displayName.lowercase() }
                )
        }

        private fun PublicContactRegisterEntry.publicRegisterSortTime(): Long {
            return blockTime ?: profile.updatedAtMillis
        }

        private fun decodePublicContactRegisterProfile(stashedDataHex: String): PublicContactRegisterProfile? {
            // Bad hex or non-JSON text gives null instead of throwing.
            val root = runCatching {
                JSONObject(Hex.decode(stashedDataHex.trim()).toString(Charsets.UTF_8))
            }.getOrNull() ?: return null
            val displayName = root.optNullableString("displayName") ?: return null
            // Blank tags are dropped and a missing tags array becomes an empty list.
            val tags = root.optJSONArray("tags")?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        val tag = array.optString(index).trim()
                        if (tag.isNotEmpty()) add(tag)
                    }
                }
            }.orEmpty()
            // version defaults to 1 and isPublic to false. updatedAtMs is preferred over
            // updatedAtMillis, else 0.
            return PublicContactRegisterProfile(
                version = root.optInt("version", 1),
                displayName = displayName.trim(),
                bio = root.optNullableString("bio"),
                tags = tags,
                isPublic = root.optBoolean("isPublic", false),
                updatedAtMillis = root.optNullableLong("updatedAtMs")
                    ?: root.optNullableLong("updatedAtMillis")
                    ?: 0L
            )
        }

        // The indexer matches aliases by the hex of their first 16 UTF-8 bytes.
        private fun String.toIndexerAliasHex(): String {
            // Cutting at 16 bytes can split a multibyte character, but the hex stays an exact byte
            // prefix; "Hello" gives 5 bytes and 10 hex characters.
            val bytes = trim().toByteArray(Charsets.UTF_8).take(16).toByteArray()
            return Hex.encode(bytes)
        }

        private fun decodeUtf8HexOrNull(hex: String): String? = runCatching {
            // NUL characters are stripped from both ends so zero-padded values decode to their
            // text. Invalid hex gives null, as does a blank result.
            Hex.decode(hex).toString(Charsets.UTF_8).trim('\u0000')
        }.getOrNull()?.takeIf { it.isNotBlank() }

        private fun JSONObject.optNullableString(name: String): String? {
            // JSON null, a missing key or a blank value all give null; non-string values come back
            // in their string form, trimmed.
            if (isNull(name)) return null
            return optString(name).trim().takeIf { it.isNotEmpty() }
        }

        private fun JSONObject.optNullableLong(name: String): Long? {
            // getLong also accepts numeric strings; any value it cannot convert gives null instead
            // of throwing.
            if (isNull(name) || !has(name)) return null
            return runCatching { getLong(name) }.getOrNull()
        }
    }
}
