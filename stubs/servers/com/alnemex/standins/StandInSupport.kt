package com.alnemex.standins

/*
 * Shared pieces of the service stand-ins (stubs/servers): the JSON exchange over
 * com.sun.net.httpserver, BIP340 Schnorr verification as stubs/alnemex_core signs "raw UTF-8"
 * messages (secp256k1_schnorrsig over the message bytes, any length), the x-only key inside a
 * Kaspa Schnorr address, and the sorted-key canonical JSON the app signs. No app class is used.
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsExchange
import java.math.BigInteger
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.json.JSONArray
import org.json.JSONObject

/** A refusal the stand-in answers with [status] and `{"error": message, "code": code}`. */
class StandInRefusal(val status: Int, message: String, val code: String? = null) : Exception(message)

class StandInRequest(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray, val secure: Boolean = true) {
    /** scheme://host[:port] as the caller addressed this service. */
    val origin: String get() = (if (secure) "https://" else "http://") + header("Host").orEmpty()
    val json: JSONObject by lazy {
        runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrElse { throw StandInRefusal(400, "body is not a JSON object", "bad_json") }
    }
    /** How long [JsonService.awaitChange] held this request before it was answered. */
    var waitedMillis = 0L
    fun header(name: String): String? = headers[name.lowercase()]
    fun param(name: String): String? = query[name]?.trim()?.takeIf { it.isNotEmpty() }
}

class StandInResponse(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap()) {
    constructor(status: Int, json: JSONObject, headers: Map<String, String> = emptyMap()) : this(status, json.toString().toByteArray(), headers = headers)
}

/** One service: [route] answers a request; refusals become JSON errors. Calls are serialised, so state needs no further locking. */
abstract class JsonService : HttpHandler {
    abstract fun route(request: StandInRequest): StandInResponse

    /** A long poll: how long [request] may wait for [ready] (checked under the service's lock) before it is routed; only on a server with an executor. */
    protected open fun waitBudgetMillis(request: StandInRequest): Long = 0L
    protected open fun ready(request: StandInRequest): Boolean = true

    private fun awaitChange(request: StandInRequest) {
        val start = System.currentTimeMillis()
        val budget = runCatching { waitBudgetMillis(request) }.getOrDefault(0L)
        while (System.currentTimeMillis() - start < budget && !synchronized(this) { runCatching { ready(request) }.getOrDefault(true) }) Thread.sleep(100)
        request.waitedMillis = System.currentTimeMillis() - start
    }

    override fun handle(exchange: HttpExchange) {
        val response = try {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val request = StandInRequest(exchange.requestMethod.uppercase(), uri.rawPath, query, headers, exchange.requestBody.readBytes(), exchange is HttpsExchange)
            // A server without an executor answers on one thread: waiting there would stall every call.
            if (exchange.httpContext.server.executor != null) awaitChange(request)
            synchronized(this) { route(request) }
        } catch (refusal: StandInRefusal) {
            StandInResponse(refusal.status, JSONObject().put("error", refusal.message).apply { refusal.code?.let { put("code", it) } })
        } catch (failure: RuntimeException) {
            StandInResponse(400, JSONObject().put("error", failure.message ?: failure.toString()))
        }
        exchange.responseHeaders.set("Content-Type", response.contentType)
        response.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        val empty = exchange.requestMethod.equals("HEAD", true) || response.body.isEmpty()
        exchange.sendResponseHeaders(response.status, if (empty) -1 else response.body.size.toLong())
        if (!empty) exchange.responseBody.use { it.write(response.body) } else exchange.close()
    }

    protected fun ok(json: JSONObject) = StandInResponse(200, json)
    protected fun notFound(): Nothing = throw StandInRefusal(404, "not found", "not_found")
    protected fun refuse(status: Int, message: String, code: String? = null): Nothing = throw StandInRefusal(status, message, code)
    protected fun requireBearer(request: StandInRequest, token: String) {
        if (request.header("Authorization") != "Bearer $token") refuse(401, "bearer token missing or wrong", "unauthorized")
    }
    protected fun JSONObject.text(name: String): String =
        optString(name).trim().takeIf { it.isNotEmpty() && !isNull(name) } ?: refuse(400, "$name is required", "missing_$name")
}

object ServiceSignatures {
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val random = SecureRandom()

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
    fun sha256Hex(text: String): String = hex(sha256(text.toByteArray(Charsets.UTF_8)))
    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    fun unhex(text: String): ByteArray? = text.trim().takeIf { it.length % 2 == 0 && it.all { c -> c in "0123456789abcdefABCDEF" } }
        ?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
    fun nonce(bytes: Int = 16): String = hex(ByteArray(bytes).also(random::nextBytes))

    /** BIP340 verification over the message bytes as given (no pre-hash), x-only key in hex (a 33-byte key's prefix is dropped). */
    fun verifyRawUtf8(publicKeyHex: String, message: String, signatureHex: String): Boolean = runCatching {
        val key = unhex(publicKeyHex)?.let { if (it.size == 33) it.copyOfRange(1, 33) else it } ?: return false
        val sig = unhex(signatureHex) ?: return false
        if (key.size != 32 || sig.size != 64) return false
        val r = BigInteger(1, sig.copyOfRange(0, 32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        if (r >= curve.curve.field.characteristic || s >= curve.n) return false
        val point = curve.curve.decodePoint(byteArrayOf(2) + key)
        val tag = sha256("BIP0340/challenge".toByteArray())
        val e = BigInteger(1, sha256(tag + tag + sig.copyOfRange(0, 32) + key + message.toByteArray(Charsets.UTF_8))).mod(curve.n)
        val rPoint = curve.g.multiply(s).add(point.multiply(curve.n.subtract(e))).normalize()
        !rPoint.isInfinity && !rPoint.affineYCoord.testBitZero() && rPoint.affineXCoord.toBigInteger() == r
    }.getOrDefault(false)
}

/** The 32-byte x-only key of a Kaspa Schnorr (version 0) address, in hex, or null. */
object KaspaAddressKeys {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val generators = longArrayOf(0x98f2bc8e61L, 0x79b76d99e2L, 0xf33e5fb3c4L, 0xae2eabe2a8L, 0x1e4f43e470L)

    fun schnorrKeyHex(address: String): String? {
        val text = address.trim().lowercase()
        val prefix = text.substringBefore(':', "")
        if (prefix.isEmpty()) return null
        val words = prefix.map { it.code and 31 } + 0 + text.substringAfter(':').map { CHARSET.indexOf(it).takeIf { i -> i >= 0 } ?: return null }
        var check = 1L
        for (word in words) {
            val top = check ushr 35
            check = ((check and 0x7ffffffffL) shl 5) xor word.toLong()
            for (k in 0 until 5) if ((top shr k) and 1L == 1L) check = check xor generators[k]
        }
        if (check != 1L) return null
        val data = words.drop(prefix.length + 1).dropLast(8)
        val bytes = ArrayList<Byte>()
        var acc = 0
        var bits = 0
        for (word in data) {
            acc = ((acc shl 5) or word) and 0xfff
            bits += 5
            if (bits >= 8) { bits -= 8; bytes += ((acc shr bits) and 0xff).toByte() }
        }
        return if (bytes.size == 33 && bytes[0] == 0.toByte()) ServiceSignatures.hex(bytes.drop(1).toByteArray()) else null
    }

    /** True when [signatureHex] is [address]'s Schnorr signature over [message]. */
    fun signedBy(address: String, message: String, signatureHex: String): Boolean =
        schnorrKeyHex(address)?.let { ServiceSignatures.verifyRawUtf8(it, message, signatureHex) } ?: false
}

/** Sorted-key JSON with org.json's string quoting, the form the app signs. */
fun canonicalJson(value: Any?): String = when (value) {
    null, JSONObject.NULL -> "null"
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonicalJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.get(it)) }
    is String -> JSONObject.quote(value)
    else -> value.toString()
}
