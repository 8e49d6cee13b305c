/*
 * Fetches the UTXO set of one registry address from a Kaspa REST endpoint and turns it into a
 * hashed balance snapshot. fetch first checks the record against the registry, the client network
 * and its public key, and derives the pay-to-public-key script the address must carry. It then
 * sends a GET for the address's utxos path through the injected transport. Status codes and
 * transport errors are mapped to failure classes. The body is decoded as strict UTF-8 and parsed
 * as exactly one JSON array, and each row is checked field by field against limits and the
 * expected script. Accepted UTXOs are sorted by outpoint and hashed with SHA-256, and every
 * rejection surfaces as a WalletBalanceSourceException carrying a failure class.
 */
package com.alnemex.android.wallet.balance

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.WalletAddressRegistry
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.math.BigInteger
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Largest accepted output index: 2^32 - 1, the top of the unsigned 32-bit range.
 */
private const val maximumOutputIndex: Long = 4_294_967_295L

/**
 * Lowercase hex digits only, so registry public keys must already be in canonical form.
 */
private val lowerHexPattern = Regex("^[0-9a-f]+$")

/**
 * Accepts either case; the script is lowercased only after it matches.
 */
private val scriptHexPattern = Regex("^[0-9a-fA-F]+$")

/**
 * Unsigned decimal with no sign and no leading zeros, so "0" and "15" pass while "007", "+1" and
 * "-1" fail.
 */
private val unsignedDecimalPattern = Regex("^(0|[1-9][0-9]*)$")

/**
 * Accepted spellings of the covenant id field; strictSpendClass rejects a row that carries more
 * than one of them.
 */
private val covenantIdFieldNames =
    listOf("covenantId", "covenantID", "covenant_id")

/**
 * Reads the whole stream into memory. It throws WalletBalanceResponseTooLargeException as soon as
 * the next chunk would push the total past maximumBytes, so a body of exactly maximumBytes is
 * still accepted.
 */
internal fun InputStream.readLimited(maximumBytes: Int): ByteArray {
    // The initial capacity is capped at the chunk size, so a large limit does not preallocate a
    // large buffer.
    val buffer = ByteArrayOutputStream(minOf(maximumBytes, DEFAULT_BUFFER_SIZE))
    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val count = read(chunk)
        if (count < 0) {
            break
        }
        // A zero count does not end the loop; only a negative count marks the end of the stream.
        if (count == 0) {
            continue
        }
        // The test compares against the remaining room, so no sum can overflow. With a limit of
        // 10000 and 9000 bytes held, a 1001-byte chunk throws while a 1000-byte chunk fits.
        if (count > maximumBytes - buffer.size()) {
            throw WalletBalanceResponseTooLargeException()
        }
        buffer.write(chunk, 0, count)
    }
    return buffer.toByteArray()
}

/**
 * Accepts only an https URL with a host and, at most, a root path. It rebuilds the URL from
 * scheme, lowercased host and port, so fetch can append a path directly.
 */
private fun canonicalBaseUrl(rawValue: String): String {
    // Text that URI cannot parse becomes a SourceInconsistent failure instead of a
    // URISyntaxException.
    val uri = runCatching { URI(rawValue) }.getOrNull()
        ?: sourceFailure(
            WalletBalanceFailureClass.SourceInconsistent,
            "Balance source URL is invalid",
        )
    val host = uri.host
    // Rejects a missing host, credentials, a query, a fragment and any path other than empty or
    // "/". Because && binds tighter than ||, the path test forms a single alternative.
    if (uri.scheme?.lowercase(Locale.US) != "https" || host.isNullOrBlank() ||
        uri.userInfo != null ||
        uri.rawQuery != null ||
        uri.rawFragment != null ||
        !uri.rawPath.isNullOrEmpty() && uri.rawPath != "/"
    ) {
        sourceFailure(
            WalletBalanceFailureClass.SourceInconsistent,
            "Balance source URL is invalid",
        )
    }
    return URI(
        "https",
        null,
        host.lowercase(Locale.US),
        uri.port,
        null,
        null,
        null,
    ).toASCIIString()
}

/**
 * Network names as they appear in registry records and in the snapshot hash input.
 */
private fun networkWireValue(network: KaspaNetwork): String =
    when (network) {
        KaspaNetwork.Mainnet -> "mainnet"
        KaspaNetwork.Testnet -> "testnet"
    }

/**
 * Decodes even-length lowercase hex into bytes; for example "0aff" gives 0x0a and 0xff. Anything
 * else is reported as a registry public key failure, because only that key passes through here.
 */
private fun decodeCanonicalHex(value: String): ByteArray {
    if (value.length % 2 != 0 || !lowerHexPattern.matches(value)) {
        sourceFailure(
            WalletBalanceFailureClass.SourceInconsistent,
            "Balance source registry public key is invalid",
        )
    }
    return ByteArray(value.length / 2) { index ->
        val offset = index * 2
        value.substring(offset, offset + 2).toInt(16).toByte()
    }
}

/**
 * Hashes the network, the address and one line per UTXO in list order, so the same set in a
 * different order gives a different hash. parseResponse hands over outpoint order.
 */
private fun snapshotHash(
    network: String,
    address: String,
    utxos: List<WalletBalanceUtxo>,
): String {
    // The v2 format, which also hashes the spend class, is used only when some UTXO is not Normal.
    val versioned = utxos.any { it.spendClass != WalletBalanceSpendClass.Normal }
    // Capacity covers the version line, network and address plus one line per UTXO.
    val lines = buildList(utxos.size + 3) {
        add(
            if (versioned) {
                "alnemex-wallet-balance-snapshot-v2"
            } else {
                "alnemex-wallet-balance-snapshot-v1"
            },
        )
        add(network)
        add(address)
        utxos.forEach { utxo ->
            add(
                buildString(128) {
                    append(utxo.transactionId)
                    append(':')
                    append(utxo.outputIndex)
                    append(':')
                    append(utxo.amountSompi)
                    append(':')
                    // blockDaaScore is nullable on the UTXO type, and requireNotNull throws
                    // IllegalArgumentException if a UTXO without one is hashed.
                    append(requireNotNull(utxo.blockDaaScore))
                    append(':')
                    // A v1 line looks like txid:0:100000000:12345:0 for a non-coinbase output at
                    // index 0.
                    append(if (utxo.isCoinbase) '1' else '0')
                    if (versioned) {
                        append(':')
                        append(utxo.spendClass.persistedValue)
                    }
                },
            )
        }
    }
    // The newline-joined text is encoded as ASCII and digested; the result is 64 lowercase hex
    // characters.
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(lines.joinToString(separator = "\n").toByteArray(Charsets.US_ASCII))
    return digest.digest().toLowerHex()
}

/**
 * Each byte becomes two lowercase hex digits, and masking with 0xFF stops negative bytes from
 * printing with a sign.
 */
private fun ByteArray.toLowerHex(): String =
    joinToString(separator = "") { byte -> "%02x".format(Locale.US, byte.toInt() and 0xFF) }

private fun malformedSource(message: String): Nothing =
    sourceFailure(WalletBalanceFailureClass.MalformedResponse, message)

/**
 * Returns Nothing, so callers can place it after ?: or in a when branch as an expression.
 */
private fun sourceFailure(failureClass: WalletBalanceFailureClass, message: String): Nothing =
    throw WalletBalanceSourceException(failureClass, message)

/**
 * Construction fails with SourceInconsistent when the base URL is rejected by canonicalBaseUrl,
 * the source id does not match sourceIdPattern, or the user agent is unusable.
 */
class WalletBalanceSingleAddressRestSource(
    internal val network: KaspaNetwork,
    baseUrl: String = defaultBaseUrl(network),
    internal val sourceId: String,
    private val transport: WalletBalanceHttpTransport = WalletBalanceHttpUrlConnectionTransport(),
    private val limits: WalletBalanceSourceLimits = WalletBalanceSourceLimits(),
    private val userAgent: String = "AlneMex-Android-Wallet-Balance/1"
) {
    // Property initializers and init blocks run in declaration order, so an invalid base URL fails
    // before the source id and user agent are checked.
    private val endpointBaseUrl = canonicalBaseUrl(baseUrl)

    init {
        if (!sourceIdPattern.matches(sourceId)) {
            sourceFailure(
                WalletBalanceFailureClass.SourceInconsistent,
                "Balance source id is invalid"
            )
        }
        // A blank user agent, one over 128 characters, or one containing CR or LF is rejected,
        // since CR or LF would break the request header line.
        if (
            userAgent.isBlank() ||
            userAgent.length > 128 ||
            userAgent.contains('\n') ||
            userAgent.contains('\r')
        ) {
            sourceFailure(
                WalletBalanceFailureClass.SourceInconsistent,
                "Balance source user agent is invalid"
            )
        }
    }

    // All validation happens before the transport is called, so a bad record or a negative
    // observation time never produces a request.
    suspend fun fetch(
        record: WalletAddressEntity,
        observedAtMillis: Long
    ): WalletBalanceFetchedSnapshot {
        val canonicalRecord = validateRecord(record)
        if (observedAtMillis < 0) {
            sourceFailure(
                WalletBalanceFailureClass.SourceInconsistent,
                "Balance source observation time is invalid"
            )
        }
        val expectedScript = expectedScript(canonicalRecord)
        // URLEncoder uses form encoding, so "+" is replaced with "%20" to get a valid path-segment
        // encoding of a space.
        val encodedAddress = URLEncoder
            .encode(canonicalRecord.address, StandardCharsets.UTF_8.name())
            .replace("+", "%20")
        val request = WalletBalanceHttpRequest(
            url = "$endpointBaseUrl/addresses/$encodedAddress/utxos",
            method = "GET",
            accept = "application/json",
            userAgent = userAgent,
            connectTimeoutMillis = limits.connectTimeoutMillis,
            readTimeoutMillis = limits.readTimeoutMillis,
            maximumResponseBytes = limits.maximumResponseBytes
        )
        // Catch order matters. SocketTimeoutException is an InterruptedIOException, and both, like
        // WalletBalanceSourceException, are IOExceptions, so the specific catches must precede the
        // IOException fallback.
        val response = try {
            transport.execute(request)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: WalletBalanceResponseTooLargeException) {
            sourceFailure(
                WalletBalanceFailureClass.MalformedResponse,
                "Balance source response exceeds the configured limit"
            )
        } catch (_: SocketTimeoutException) {
            sourceFailure(WalletBalanceFailureClass.Timeout, "Balance source timed out")
        } catch (_: InterruptedIOException) {
            sourceFailure(WalletBalanceFailureClass.Timeout, "Balance source timed out")
        } catch (cause: WalletBalanceSourceException) {
            throw cause
        } catch (_: IOException) {
            sourceFailure(WalletBalanceFailureClass.Transport, "Balance source transport failed")
        }
        // 408 and 429 are checked before the 2xx range, so they map to Timeout and RateLimited
        // rather than the generic Transport class.
        if (response.statusCode == 408) {
            sourceFailure(WalletBalanceFailureClass.Timeout, "Balance source returned a timeout status")
        }
        if (response.statusCode == 429) {
            sourceFailure(WalletBalanceFailureClass.RateLimited, "Balance source rate limited the request")
        }
        if (response.statusCode !in 200..299) {
            sourceFailure(WalletBalanceFailureClass.Transport, "Balance source returned an unsuccessful status")
        }
        // The size is checked again here regardless of the transport, so an oversize body is
        // MalformedResponse even if the transport ignores maximumResponseBytes.
        if (response.body.size > limits.maximumResponseBytes) {
            sourceFailure(
                WalletBalanceFailureClass.MalformedResponse,
                "Balance source response exceeds the configured limit"
            )
        }
        val utxos = parseResponse(
            body = response.body,
            record = canonicalRecord,
            expectedScript = expectedScript,
            observedAtMillis = observedAtMillis
        )
        // The hash uses the client network's wire name, which validateRecord has already matched
        // against the record's network.
        return WalletBalanceFetchedSnapshot(
            walletRootId = canonicalRecord.walletRootId,
            address = canonicalRecord.address,
            sourceId = sourceId,
            observedAtMillis = observedAtMillis,
            utxos = utxos,
            snapshotHash = snapshotHash(
                network = networkWireValue(network),
                address = canonicalRecord.address,
                utxos = utxos
            )
        )
    }

    // Returns the record only if all of these hold: registry validation leaves it unchanged, its
    // network and address prefix match this client, and its address is a 32-byte PubKey address
    // whose payload equals the recorded public key.
    private fun validateRecord(record: WalletAddressEntity): WalletAddressEntity {
        val canonical = try {
            WalletAddressRegistry.validated(record)
        } catch (_: IllegalArgumentException) {
            sourceFailure(
                WalletBalanceFailureClass.SourceInconsistent,
                "Balance source registry record failed validation"
            )
        }
        // A record that validation would alter is rejected, not silently replaced with the
        // canonical form.
        if (canonical != record) {
            sourceFailure(
                WalletBalanceFailureClass.SourceInconsistent,
                "Balance source registry record is not canonical"
            )
        }
        // Network mismatches get their own failure class, which keeps them distinct from
        // inconsistent registry data.
        if (canonical.network != networkWireValue(network)) {
            sourceFailure(
                WalletBalanceFailureClass.NetworkMismatch,
                "Balance source registry network does not match the client"
            )
        }
        if (canonical.address != canonical.address.lowercase(Locale.US)) {
            sourceFailure(
                WalletBalanceFailureClass.SourceInconsistent,
                "Balance source registry address is not lowercase"
            )
        }
        val decoded = KaspaAddress.decode(canonical.address) ?: sourceFailure(
            WalletBalanceFailureClass.SourceInconsistent,
            "Balance source registry address cannot be decoded"
        )
        if (decoded.hrp != network.hrp) {
            sourceFailure(
                WalletBalanceFailureClass.NetworkMismatch,
                "Balance source registry address uses another network"
            )
        }
        // Only 32-byte PubKey addresses pass, which is the shape expectedScript builds on.
        if (decoded.type != KaspaAddressType.PubKey || decoded.payload.size != 32) {
            sourceFailure(
                WalletBalanceFailureClass.SourceInconsistent,
                "Balance source registry address type is unsupported"
            )
        }
        val publicKey = decodeCanonicalHex(canonical.publicKeyHex)
        // The key decoded from publicKeyHex must equal the address payload byte for byte.
        if (publicKey.size != 32 || !decoded.payload.contentEquals(publicKey)) {
            sourceFailure(
                WalletBalanceFailureClass.SourceInconsistent,
                "Balance source registry public key binding is invalid"
            )
        }
        return canonical
    }

    // For a 32-byte key the result is 68 hex characters. It is compared against the lowercased
    // script from each response row.
    private fun expectedScript(record: WalletAddressEntity): String {
        val decoded = KaspaAddress.decode(record.address) ?: sourceFailure(
            WalletBalanceFailureClass.SourceInconsistent,
            "Balance source registry address cannot be decoded"
        )
        // Pay-to-public-key script: push of 32 bytes, the key, then the checksig opcode.
        return "20" + decoded.payload.toLowerHex() + "ac"
    }

    // Source exceptions raised by the checks pass through with their own class. Any other
    // exception thrown while decoding or parsing, such as a JSONException, a
    // CharacterCodingException or a ClassCastException, becomes MalformedResponse.
    private fun parseResponse(
        body: ByteArray,
        record: WalletAddressEntity,
        expectedScript: String,
        observedAtMillis: Long
    ): List<WalletBalanceUtxo> {
        return try {
            // The decoder reports invalid UTF-8 instead of inserting replacement characters, so a
            // corrupt body fails rather than parsing altered text.
            val text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body))
                .toString()
            val tokener = JSONTokener(text)
            val root = tokener.nextValue() as? JSONArray
                ?: malformedSource("Balance source response is not one complete JSON array")
            if (tokener.nextClean() != '\u0000') {
                malformedSource("Balance source response is not one complete JSON array")
            }
            // The count limit is enforced before any row is read.
            if (root.length() > limits.maximumUtxoCount) {
                malformedSource("Balance source response exceeds the UTXO count limit")
            }
            // Records each (transactionId, index) pair, so a repeated outpoint within one response
            // is caught.
            val outpoints = HashSet<Pair<String, Long>>(root.length())
            // The running total serves only to reject amounts whose sum exceeds Long.MAX_VALUE; it
            // is not returned.
            var totalSompi = 0L
            val normalized = ArrayList<WalletBalanceUtxo>(root.length())
            for (index in 0 until root.length()) {
                val row = root.get(index) as? JSONObject
                    ?: malformedSource("Balance source response contains a non-object row")
                // An address field is optional, but when present it must name this record.
                validateOptionalResponseAddress(row, record.address)
                val outpoint = row.requiredObject("outpoint")
                val entry = row.requiredObject("utxoEntry")
                val transactionId = outpoint.requiredString("transactionId")
                if (!transactionIdPattern.matches(transactionId)) {
                    malformedSource("Balance source transaction id is invalid")
                }
                // Output indexes are capped at the unsigned 32-bit range, while amounts and DAA
                // scores are capped at Long.MAX_VALUE.
                val outputIndex = outpoint.requiredUnsignedLong("index", maximumOutputIndex)
                val amountSompi = entry.requiredUnsignedLong("amount", Long.MAX_VALUE)
                val blockDaaScore = entry.requiredUnsignedLong("blockDaaScore", Long.MAX_VALUE)
                val isCoinbase = entry.requiredBoolean("isCoinbase")
                val spendClass = entry.strictSpendClass()
                val script = entry.requiredScriptPublicKey()
                // Every UTXO must pay to the script derived from the registry key. A single
                // foreign script rejects the whole response as SourceInconsistent.
                if (script != expectedScript) {
                    sourceFailure(
                        WalletBalanceFailureClass.SourceInconsistent,
                        "Balance source script does not match the registry address"
                    )
                }
                if (!outpoints.add(transactionId to outputIndex)) {
                    sourceFailure(
                        WalletBalanceFailureClass.SourceInconsistent,
                        "Balance source returned a duplicate outpoint"
                    )
                }
                // addExact throws instead of wrapping. For example, two amounts of Long.MAX_VALUE
                // / 2 + 1 would overflow, and the parse ends as MalformedResponse.
                totalSompi = try {
                    Math.addExact(totalSompi, amountSompi)
                } catch (_: ArithmeticException) {
                    malformedSource("Balance source total amount exceeds the supported range")
                }
                normalized += WalletBalanceUtxo(
                    walletRootId = record.walletRootId,
                    address = record.address,
                    transactionId = transactionId,
                    outputIndex = outputIndex,
                    amountSompi = SompiAmount.of(amountSompi),
                    blockDaaScore = blockDaaScore,
                    isCoinbase = isCoinbase,
                    spendClass = spendClass,
                    observedAtMillis = observedAtMillis
                )
            }
            // Sorting by transaction id and then output index makes the snapshot hash independent
            // of the order in which the source listed rows.
            normalized.sortedWith(
                compareBy<WalletBalanceUtxo> { it.transactionId }.thenBy { it.outputIndex }
            )
        } catch (cause: WalletBalanceSourceException) {
            throw cause
        } catch (_: Exception) {
            malformedSource("Balance source response is malformed")
        }
    }

    // An absent address passes. A present value that is null, not a string, not lowercase or
    // undecodable is MalformedResponse. Another network's prefix is NetworkMismatch, and a
    // different address on the right network is SourceInconsistent.
    private fun validateOptionalResponseAddress(row: JSONObject, expectedAddress: String) {
        if (!row.has("address")) return
        if (row.isNull("address")) malformedSource("Balance source response address is null")
        val address = row.get("address") as? String
            ?: malformedSource("Balance source response address has an invalid type")
        if (address != address.lowercase(Locale.US)) {
            malformedSource("Balance source response address is not lowercase")
        }
        val decoded = KaspaAddress.decode(address)
            ?: malformedSource("Balance source response address cannot be decoded")
        if (decoded.hrp != network.hrp) {
            sourceFailure(
                WalletBalanceFailureClass.NetworkMismatch,
                "Balance source response uses another network"
            )
        }
        if (address != expectedAddress) {
            sourceFailure(
                WalletBalanceFailureClass.SourceInconsistent,
                "Balance source response belongs to another address"
            )
        }
    }

    // The required helpers treat a missing key and JSON null alike as missing, and reject a value
    // of the wrong JSON type without converting it.
    private fun JSONObject.requiredObject(name: String): JSONObject {
        if (!has(name) || isNull(name)) malformedSource("Balance source response field is missing")
        return get(name) as? JSONObject
            ?: malformedSource("Balance source response object has an invalid type")
    }

    private fun JSONObject.requiredString(name: String): String {
        if (!has(name) || isNull(name)) malformedSource("Balance source response field is missing")
        return get(name) as? String
            ?: malformedSource("Balance source response string has an invalid type")
    }

    private fun JSONObject.requiredBoolean(name: String): Boolean {
        if (!has(name) || isNull(name)) malformedSource("Balance source response field is missing")
        return get(name) as? Boolean
            ?: malformedSource("Balance source response boolean has an invalid type")
    }

    // A row is Covenant only when exactly one covenant id spelling is present with a non-empty
    // string matching transactionIdPattern. No field, null or an empty string means Normal, and
    // two spellings at once are rejected as ambiguous.
    private fun JSONObject.strictSpendClass(): WalletBalanceSpendClass {
        val covenantFields = covenantIdFieldNames.filter(this::has)
        if (covenantFields.isEmpty()) return WalletBalanceSpendClass.Normal
        if (covenantFields.size != 1) {
            malformedSource("Balance source covenant classification is ambiguous")
        }
        val name = covenantFields.single()
        if (isNull(name)) return WalletBalanceSpendClass.Normal
        val text = get(name) as? String
            ?: malformedSource("Balance source covenant id has an invalid type")
        if (text.isEmpty()) return WalletBalanceSpendClass.Normal
        if (!transactionIdPattern.matches(text)) {
            malformedSource("Balance source covenant id is not canonical")
        }
        return WalletBalanceSpendClass.Covenant
    }

    // Accepts a JSON integer of any width or an unsigned decimal string, then checks it against
    // maximum. Floats, booleans and signed strings fail. For "index", 4294967295 passes while
    // "4294967296" exceeds maximumOutputIndex and is rejected.
    private fun JSONObject.requiredUnsignedLong(name: String, maximum: Long): Long {
        if (!has(name) || isNull(name)) malformedSource("Balance source response field is missing")
        val value = when (val current = get(name)) {
            is Byte -> current.toLong()
            is Short -> current.toLong()
            is Int -> current.toLong()
            is Long -> current
            is BigInteger -> {
                // BigInteger is range-checked before toLong, so a value beyond the Long range
                // never wraps into range.
                if (current.signum() < 0 || current > BigInteger.valueOf(maximum)) null
                else current.toLong()
            }
            is String -> {
                // toLongOrNull returns null for digit strings beyond Long.MAX_VALUE, which then
                // fail the same way as a bad type.
                if (!unsignedDecimalPattern.matches(current)) null else current.toLongOrNull()
            }
            else -> null
        } ?: malformedSource("Balance source integer has an invalid type or range")
        // Negative Int or Long values from the JSON are rejected here.
        if (value < 0 || value > maximum) {
            malformedSource("Balance source integer is outside the supported range")
        }
        return value
    }

    // The script can be a bare hex string or an object with a nested scriptPublicKey string.
    // Either way it must be non-empty, even-length hex, and it is returned lowercased.
    private fun JSONObject.requiredScriptPublicKey(): String {
        if (!has("scriptPublicKey") || isNull("scriptPublicKey")) {
            malformedSource("Balance source script is missing")
        }
        val value = when (val current = get("scriptPublicKey")) {
            is String -> current
            is JSONObject -> {
                // A version field, when present, must be integer zero; an object without one is
                // accepted.
                if (current.has("version") && !current.hasIntegerZero("version")) {
                    sourceFailure(
                        WalletBalanceFailureClass.SourceInconsistent,
                        "Balance source script version is inconsistent"
                    )
                }
                current.requiredString("scriptPublicKey")
            }
            else -> malformedSource("Balance source script has an invalid type")
        }
        if (value.isEmpty() || value.length % 2 != 0 || !scriptHexPattern.matches(value)) {
            malformedSource("Balance source script is not valid hexadecimal")
        }
        // Lowercasing lets an uppercase response script equal the lowercase expected script.
        val lower = value.lowercase(Locale.US)
        // Drop a leading "0000" prefix so only the script itself is compared.
        return if (lower.startsWith("0000")) lower.drop(4) else lower
    }

    // Only integer types count, so the string "0" or a floating-point zero does not satisfy the
    // check.
    private fun JSONObject.hasIntegerZero(name: String): Boolean {
        if (!has(name) || isNull(name)) return false
        return when (val value = get(name)) {
            is Byte -> value.toLong() == 0L
            is Short -> value.toLong() == 0L
            is Int -> value == 0
            is Long -> value == 0L
            is BigInteger -> value == BigInteger.ZERO
            else -> false
        }
    }

    companion object {
        /**
         * Used as the constructor default for baseUrl; these values still go through
         * canonicalBaseUrl like any other.
         */
        fun defaultBaseUrl(network: KaspaNetwork): String = when (network) {
            KaspaNetwork.Mainnet -> "https://api.kaspa.org"
            KaspaNetwork.Testnet -> "https://api-tn10.kaspa.org"
        }
    }
}
