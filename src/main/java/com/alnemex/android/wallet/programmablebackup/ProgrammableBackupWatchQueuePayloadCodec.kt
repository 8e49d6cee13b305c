/*
 * Serializes a watch-queue payload to a single canonical UTF-8 JSON object with sorted keys, and
 * parses it back, rejecting any byte form that is not exactly that canonical one. encode validates
 * the identity fields and the seed, embeds seed and acknowledgement as strictly canonical objects,
 * and bounds the output at 32768 bytes. decode enforces the same size bound, the exact key set,
 * canonical text, and a byte-for-byte round trip through the rebuilt payload's canonicalData.
 * Encoding errors surface as INVALID_RECORD or INVALID_LIMIT and decoding errors as
 * INTEGRITY_FAILURE, with any foreign exception kept as the cause.
 */
package com.alnemex.android.wallet.programmablebackup

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

internal object ProgrammableBackupWatchQueuePayloadCodec {
    /**
     * The exact top-level key set decode accepts; a missing or extra key is an integrity failure.
     */
    private val payloadKeys = setOf(
        "acknowledgement",
        "contractId",
        "seed",
        "serviceId",
        "walletRootId"
    )
    /**
     * Exactly 64 lowercase hex characters (32 bytes); uppercase digits do not match.
     */
    private val lowerHex256 = Regex("^[0-9a-f]{64}$")

    fun encode(payload: ProgrammableBackupWatchQueuePayload): ByteArray {
        try {
            validateIdentity(payload.walletRootId, payload.contractId, payload.serviceId)
            val seedData = payload.canonicalSeedJson()
            // Called only to validate the seed and its result is discarded; an exception from it
            // becomes INVALID_RECORD unless it is already a watch-queue exception.
            ProgrammableBackupWatchtowerRegistrationContract.decodeSeed(seedData)
            val seed = strictObject(seedData)
            // A null acknowledgement is written as JSON null, so the key is still present and
            // decode's key-set check holds.
            val acknowledgement = payload.canonicalAcknowledgementJson()
                ?.let(::strictObject) ?: JSONObject.NULL
            return canonicalJson(
                JSONObject()
                    .put("acknowledgement", acknowledgement)
                    .put("contractId", payload.contractId)
                    .put("seed", seed)
                    .put("serviceId", payload.serviceId)
                    .put("walletRootId", payload.walletRootId)
            ).toByteArray(Charsets.UTF_8).also { bytes ->
                if (bytes.isEmpty() || bytes.size > 32768) {
                    // Reached when the UTF-8 output is empty or longer than 32768 bytes, the same
                    // bound decode applies to its input.
                    watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_LIMIT)
                }
            }
        } catch (error: ProgrammableBackupWatchQueueException) {
            // Rethrown as is so specific codes such as INVALID_LIMIT are not replaced by the
            // generic INVALID_RECORD below.
            throw error
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD, error)
        }
    }

    fun decode(data: ByteArray): ProgrammableBackupWatchQueuePayload {
        // The size bound is checked before any UTF-8 or JSON parsing, so oversized input is
        // rejected cheaply.
        if (data.isEmpty() || data.size > 32768) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
        }
        return try {
            val text = decodeUtf8(data)
            val object_ = JSONObject(text)
            // Only the exact canonical encoding with the expected keys is accepted.
            if (object_.keysSet() != payloadKeys || canonicalJson(object_) != text) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            }
            // The safe cast rejects non-string values, so a numeric or null id is an integrity
            // failure rather than being coerced.
            val walletRootId = object_.opt("walletRootId") as? String
                ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            val contractId = object_.opt("contractId") as? String
                ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            val serviceId = object_.opt("serviceId") as? String
                ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            val seed = object_.optJSONObject("seed")
                ?: watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
            // Because the whole text already passed the canonical check, re-serializing the seed
            // reproduces its embedded bytes exactly.
            val seedData = canonicalJson(seed).toByteArray(Charsets.UTF_8)
            val acknowledgementValue = object_.opt("acknowledgement")
            // After the key-set check the key is always present, so only JSON null maps to no
            // acknowledgement, mirroring encode.
            val acknowledgementData = if (acknowledgementValue == null || acknowledgementValue == JSONObject.NULL) {
                null
            } else {
                if (acknowledgementValue !is JSONObject) {
                    watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
                }
                canonicalJson(acknowledgementValue).toByteArray(Charsets.UTF_8)
            }
            ProgrammableBackupWatchQueuePayload(
                walletRootId,
                contractId,
                serviceId,
                seedData,
                acknowledgementData
            ).also { payload ->
                if (!payload.canonicalData().contentEquals(data)) {
                    watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
                }
            }
        } catch (error: ProgrammableBackupWatchQueueException) {
            throw error
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE, error)
        }
    }

    /**
     * Accepts only bytes that are strict UTF-8 and already form a canonical JSON object; it
     * returns nothing and throws INVALID_RECORD otherwise.
     */
    fun requireCanonicalObject(data: ByteArray) {
        try {
            val text = decodeUtf8(data)
            val object_ = JSONObject(text)
            if (canonicalJson(object_) != text) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
            }
        } catch (error: ProgrammableBackupWatchQueueException) {
            throw error
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD, error)
        }
    }

    /**
     * Canonical text has object keys in natural String order, no whitespace, JSONObject.quote
     * strings and decimal integers; for example {"b":1,"a":[true,null]} becomes
     * {"a":[true,null],"b":1}. Any other value type, such as a Double, fails with INVALID_RECORD,
     * so canonical output never contains fractional numbers.
     */
    fun canonicalJson(value: Any?): String = when {
        value == null || value == JSONObject.NULL -> "null"
        value is JSONObject -> value.keysSet().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + canonicalJson(value.get(key))
        }
        value is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index ->
            canonicalJson(value.get(index))
        }
        value is String -> JSONObject.quote(value)
        value is Boolean -> value.toString()
        value is Byte || value is Short || value is Int || value is Long -> value.toString()
        else -> watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
    }

    /**
     * Any failure from the wallet-root or service-id validators is wrapped as INVALID_RECORD with
     * the original as cause.
     */
    fun validateIdentity(walletRootId: String, contractId: String, serviceId: String) {
        try {
            ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
            if (!lowerHex256.matches(contractId)) {
                watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
            }
            ProgrammableBackupWatchtowerRegistrationContract.validateServiceId(serviceId)
        } catch (error: ProgrammableBackupWatchQueueException) {
            throw error
        } catch (error: Exception) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD, error)
        }
    }

    /**
     * Parses and returns the object only when its text is already canonical, so the bytes encode
     * embeds match the caller's bytes.
     */
    private fun strictObject(data: ByteArray): JSONObject {
        val text = decodeUtf8(data)
        val object_ = JSONObject(text)
        if (canonicalJson(object_) != text) {
            watchQueueFailure(ProgrammableBackupWatchQueueFailure.INVALID_RECORD)
        }
        return object_
    }

    /**
     * Malformed or unmappable bytes throw instead of being replaced with U+FFFD, so two different
     * inputs cannot decode to the same text.
     */
    private fun decodeUtf8(data: ByteArray): String = StandardCharsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(data))
        .toString()

    /**
     * Collects the keys() iterator into a set so it can be compared with payloadKeys regardless of
     * order.
     */
    private fun JSONObject.keysSet(): Set<String> = keys().asSequence().toSet()
}
