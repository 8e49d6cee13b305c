/*
 * Canonical text is produced by the groups v2 encoder and checked against it on the way back in.
 * parseCanonicalObject decodes strictly, parses, re-encodes and compares, so the parsed object is
 * exactly what was sent. The strict getters return a value only when the stored JSON type matches,
 * and successEnvelope combines them to check a response header.
 */
package com.alnemex.android.protocol

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Canonical JSON for direct-invite messages: sorted keys, no whitespace. Parsing accepts only bytes
 * that are exactly the canonical encoding of the object they hold.
 */
internal object DirectInviteJson {
    fun canonicalObject(value: JSONObject): String = AlneMexGroupsV2CanonicalJson.encode(value)

    fun parseCanonicalObject(bytes: ByteArray, maximumBytes: Int): JSONObject? {
        if (bytes.isEmpty() || bytes.size > maximumBytes) return null
        // Malformed or unmappable bytes make the decoder throw, giving null instead of replacement
        // characters.
        val text = runCatching {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }.getOrNull() ?: return null
        val parsed = runCatching { JSONObject(text) }.getOrNull() ?: return null
        // Re-encoding and comparing rejects extra whitespace, reordered keys or any other spelling
        // of the same object.
        return parsed.takeIf { canonicalObject(it) == text }
    }
}

/**
 * Both extra and missing keys fail; an empty set matches only an empty object.
 */
internal fun JSONObject.hasExactly(expected: Set<String>): Boolean = keys().asSequence().toSet() == expected

// Only a JSON string is accepted; numbers are never turned into strings.
internal fun JSONObject.strictString(name: String): String? = opt(name) as? String

/**
 * A Long is narrowed only within Int range, so it never wraps; any other type, such as a string or
 * fraction, gives null.
 */
internal fun JSONObject.strictInt(name: String): Int? =
    when (val value = opt(name)) {
        is Int -> value
        is Long -> value.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
        else -> null
    }

/**
 * Zero and negative values give null.
 */
internal fun JSONObject.strictPositiveLong(name: String): Long? =
    when (val value = opt(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }?.takeIf { it > 0L }

/**
 * The JvmName keeps these top-level forms from clashing with the same-named extensions, which
 * compile to the same JVM signature.
 */
@JvmName("hasExactlyIn")
internal fun hasExactly(json: JSONObject, expected: Set<String>): Boolean = json.hasExactly(expected)

@JvmName("strictStringIn")
internal fun strictString(json: JSONObject, name: String): String? = json.strictString(name)

@JvmName("strictIntIn")
internal fun strictInt(json: JSONObject, name: String): Int? = json.strictInt(name)

@JvmName("strictPositiveLongIn")
internal fun strictPositiveLong(json: JSONObject, name: String): Long? = json.strictPositiveLong(name)

internal fun strictBoolean(json: JSONObject, name: String): Boolean? = json.opt(name) as? Boolean

internal fun strictObject(json: JSONObject, name: String): JSONObject? = json.opt(name) as? JSONObject

// The success envelope shared by the direct-invite responses: ok, protocol version 1, type and status.
internal fun successEnvelope(json: JSONObject, type: String, status: String): Boolean =
    strictBoolean(json, "ok") == true &&
        strictInt(json, "protocol_version") == 1 &&
        strictString(json, "type") == type &&
        strictString(json, "status") == status
