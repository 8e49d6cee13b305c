/*
 * Fetches the UTXO set of a Kaspa address with a REST GET and turns the returned JSON array into
 * NativeKaspaUtxo values. fetchUtxos trims and URL-encodes the address on Dispatchers.IO,
 * requestArray performs the HTTP call, and parseUtxos chooses strict or lenient parsing from the
 * constructor flag. Lenient parsing silently drops malformed entries. Strict parsing throws
 * KaspaUtxoValidationException on the first malformed entry and skips outpoints that the
 * reserved-outpoint predicate reports. Both modes skip entries carrying a covenant id and
 * normalize the script hex through the same helper.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeKaspaUtxo
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The reserved-outpoint predicate only takes effect when strictUtxoValidation is true, because
 * lenient parsing never calls it.
 */
class KaspaRestClient(
    private val baseUrl: String = "https://api.kaspa.org".trimEnd('/'),
    private val strictUtxoValidation: Boolean = false,
    private val defaultReservedOutpoint: (transactionId: String, index: UInt) -> Boolean = { _, _ -> false }
) : KaspaUtxoSource {

    // This interface entry point uses the predicate fixed at construction, while the internal
    // overload lets a caller pass a different predicate for each call.
    override suspend fun fetchUtxos(address: String): List<NativeKaspaUtxo> = fetchUtxos(address, defaultReservedOutpoint)

    internal suspend fun fetchUtxos(
        address: String,
        isReservedOutpoint: (transactionId: String, index: UInt) -> Boolean
    ): List<NativeKaspaUtxo> = withContext(Dispatchers.IO) {
        val normalizedAddress = address.trim()
        // Trimming comes before this check, so an address made only of whitespace fails with
        // IllegalArgumentException rather than reaching the network.
        require(normalizedAddress.isNotEmpty()) { "Kaspa-Adresse fehlt." }
        // Form encoding makes the address a single path segment, so "kaspa:qr" is sent as
        // "kaspa%3Aqr".
        val encoded = URLEncoder.encode(normalizedAddress, Charsets.UTF_8.name())
        parseUtxos(
            json = requestArray("/addresses/$encoded/utxos"),
            strictUtxoValidation = strictUtxoValidation,
            isReservedOutpoint = isReservedOutpoint
        )
    }

    // The connection waits up to 10 seconds to connect and 15 seconds to read, and a timeout
    // surfaces as an IOException to the caller of fetchUtxos.
    private fun requestArray(path: String): JSONArray {
        // Paths start with '/' and are appended to baseUrl without its trailing slashes.
        val connection = (URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "AlneMex-Android/1.1.0")
        }
        try {
            val statusCode = connection.responseCode
            // For non-2xx responses errorStream can be null, and orEmpty then yields an empty
            // body, so the thrown message still carries the status code.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (statusCode !in 200..299) {
                throw IOException("Kaspa REST GET $path failed with HTTP $statusCode: ${body.take(300)}")
            }
            // A 2xx body that is not a JSON array, such as an object, makes this constructor throw
            // JSONException.
            return JSONArray(body)
        } finally {
            // This disconnect runs on success, on HTTP failure and on parse failure alike.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Kept in the companion so a JSON array can be parsed without a client or network access.
         */
        fun parseUtxos(
            json: JSONArray,
            strictUtxoValidation: Boolean = false,
            isReservedOutpoint: (transactionId: String, index: UInt) -> Boolean = { _, _ -> false }
        ): List<NativeKaspaUtxo> =
            if (strictUtxoValidation) parseUtxosStrict(json, isReservedOutpoint) else parseUtxosCompatible(json)

        // Lenient parsing: malformed entries are silently dropped.
        private fun parseUtxosCompatible(json: JSONArray): List<NativeKaspaUtxo> {
            return (0 until json.length()).mapNotNull { index ->
                val item = json.optJSONObject(index) ?: return@mapNotNull null
                val outpoint = item.optJSONObject("outpoint") ?: return@mapNotNull null
                val entry = item.optJSONObject("utxoEntry") ?: return@mapNotNull null
                val transactionId = outpoint.optString("transactionId").trim()
                // A missing or non-numeric index becomes -1 and is dropped below, and so is
                // 4294967296, which exceeds UInt range.
                val outpointIndex = outpoint.optLong("index", -1L)
                val amount = optUnsignedString(entry, "amount")?.toULongOrNull()
                val script = optScriptPublicKeyHex(entry)
                // An absent or unparsable DAA score defaults to 0 instead of dropping the entry.
                val blockDaaScore = optUnsignedString(entry, "blockDaaScore")?.toULongOrNull() ?: 0UL
                // The transaction id is checked only for length and is neither lowercased nor
                // checked for hex here, unlike the strict path.
                if (transactionId.length != 64 ||
                    outpointIndex !in 0L..UInt.MAX_VALUE.toLong() ||
                    amount == null ||
                    script.isNullOrBlank() ||
                    entry.hasCovenantId()
                ) {
                    return@mapNotNull null
                }
                NativeKaspaUtxo(
                    transactionIdHex = transactionId,
                    index = outpointIndex.toUInt(),
                    amountSompi = amount,
                    blockDaaScore = blockDaaScore,
                    isCoinbase = entry.optBoolean("isCoinbase", false),
                    scriptPublicKeyHex = script
                )
            }
        }

        private fun parseUtxosStrict(
            json: JSONArray,
            isReservedOutpoint: (transactionId: String, index: UInt) -> Boolean
        ): List<NativeKaspaUtxo> {
            val out = ArrayList<NativeKaspaUtxo>(json.length())
            for (index in 0 until json.length()) {
                val item = json.optJSONObject(index)
                    ?: throw KaspaUtxoValidationException("Kaspa REST UTXO[$index] is not an object.")
                val outpoint = item.optJSONObject("outpoint")
                    ?: throw KaspaUtxoValidationException("Kaspa REST UTXO[$index] has no outpoint.")
                // Only a JSON string is accepted, and it is lowercased, so an uppercase hex id
                // passes the check below.
                val transactionId = (outpoint.opt("transactionId") as? String)?.trim()?.lowercase(Locale.US).orEmpty()
                if (!transactionId.isStrictTransactionId()) {
                    throw KaspaUtxoValidationException("Kaspa REST UTXO[$index] has an invalid transaction id.")
                }
                val outpointIndex = outpoint.strictUnsignedLong("index")
                    ?.takeIf { it <= UInt.MAX_VALUE.toULong() }
                    ?: throw KaspaUtxoValidationException("Kaspa REST UTXO[$index] has an invalid outpoint index.")
                // The reserved check runs before the entry is read, so a reserved outpoint with a
                // malformed entry is skipped rather than raising an error.
                if (isReservedOutpoint(transactionId, outpointIndex.toUInt())) continue

                val entry = item.optJSONObject("utxoEntry")
                    ?: throw KaspaUtxoValidationException("Kaspa REST UTXO[$index] has no UTXO entry.")
                // The covenant skip likewise comes before amount and script validation.
                if (entry.hasCovenantId()) continue
                val amount = entry.strictUnsignedLong("amount")
                    ?: throw KaspaUtxoValidationException("Kaspa REST UTXO[$index] has an invalid amount.")
                val scriptPublicKey = entry.strictScriptPublicKeyHex()
                    ?: throw KaspaUtxoValidationException("Kaspa REST UTXO[$index] has an invalid script public key.")
                // A blockDaaScore that is absent or null becomes 0, but one that is present with a
                // bad value throws.
                val blockDaaScore = if (entry.has("blockDaaScore") && !entry.isNull("blockDaaScore")) {
                    entry.strictUnsignedLong("blockDaaScore")
                        ?: throw KaspaUtxoValidationException("Kaspa REST UTXO[$index] has an invalid block DAA score.")
                } else {
                    0UL
                }
                // isCoinbase is required and must be a JSON boolean, so a missing field or the
                // string "true" throws.
                val isCoinbase = entry.strictBoolean("isCoinbase")
                    ?: throw KaspaUtxoValidationException("Kaspa REST UTXO[$index] has an invalid coinbase flag.")
                out += NativeKaspaUtxo(
                    transactionIdHex = transactionId,
                    index = outpointIndex.toUInt(),
                    amountSompi = amount,
                    blockDaaScore = blockDaaScore,
                    isCoinbase = isCoinbase,
                    scriptPublicKeyHex = scriptPublicKey
                )
            }
            return out
        }

        /**
         * A key whose value is blank or null counts as absent, and the three spellings are checked
         * in turn.
         */
        private fun JSONObject.hasCovenantId(): Boolean =
            listOf("covenantId", "covenantID", "covenant_id").any { key ->
                has(key) && !isNull(key) && optString(key).isNotBlank()
            }

        private fun optUnsignedString(obj: JSONObject, name: String): String? {
            val raw = if (obj.has(name) && !obj.isNull(name)) obj.get(name) else null
            // Negative numbers yield null, while strings pass through unvalidated for the caller's
            // toULongOrNull to reject, for example "-5".
            return when (raw) {
                null -> null
                is Number -> raw.toLong().takeIf { it >= 0L }?.toString()
                is String -> raw.trim().takeIf { it.isNotEmpty() }
                else -> raw.toString().trim().takeIf { it.isNotEmpty() }
            }
        }

        private fun optScriptPublicKeyHex(obj: JSONObject): String? {
            // The nested form {"scriptPublicKey":{"scriptPublicKey":"…"}} is preferred, and the
            // flat string form is the fallback.
            val raw = obj.optJSONObject("scriptPublicKey")?.optString("scriptPublicKey")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: obj.optString("scriptPublicKey").trim()
            return raw.takeIf { it.isNotEmpty() }?.let(::normalizedKaspaScriptPublicKeyHex)
        }

        private fun normalizedKaspaScriptPublicKeyHex(value: String): String {
            val normalized = value.trim().lowercase()
            // For example, "000020ab" becomes "20ab", while "0000" alone is kept because its
            // length is not above 4.
            return if (normalized.length > 4 && normalized.startsWith("0000")) normalized.drop(4) else normalized
        }

        private fun JSONObject.strictUnsignedLong(name: String): ULong? {
            if (!has(name) || isNull(name)) return null
            // Numbers are stringified, so 1.5 becomes "1.5" and -1 becomes "-1", and the
            // digit-only check below rejects both.
            val text = when (val raw = get(name)) {
                is Number -> raw.toString()
                is String -> raw.trim()
                else -> return null
            }.takeIf { it.isNotEmpty() }
                ?.takeIf { value -> value.all { it in '0'..'9' } }
                ?: return null
            // Digit strings beyond ULong range, such as "18446744073709551616", return null here.
            return text.toULongOrNull()
        }

        private fun JSONObject.strictBoolean(name: String): Boolean? =
            if (has(name) && !isNull(name)) opt(name) as? Boolean else null

        private fun JSONObject.strictScriptPublicKeyHex(): String? {
            val rawValue = optJSONObject("scriptPublicKey")?.opt("scriptPublicKey") ?: opt("scriptPublicKey")
            // Lowercasing inside normalization means uppercase hex is accepted, and an odd length
            // such as "abc" is rejected.
            val normalized = (rawValue as? String)?.let(::normalizedKaspaScriptPublicKeyHex)
                ?.takeIf { it.isNotEmpty() && it.length % 2 == 0 && it.all { char ->
                    char in '0'..'9' || char in 'a'..'f'
                } }
            return normalized
        }

        /**
         * Callers lowercase the id first, so this accepts exactly 64 characters of lowercase hex.
         */
        private fun String.isStrictTransactionId(): Boolean =
            length == 64 && all { it in '0'..'9' || it in 'a'..'f' }
    }
}
