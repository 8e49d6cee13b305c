/*
 * Builds JSON values from nullable Kotlin values and reads typed fields back out of a decoded JSON
 * object. Values outside the allowed range or format raise DirectInviteRecoveryV3CodecException
 * with InvalidValue. Each reader first fetches the field through required. The nullable variants
 * turn an explicit JSON null into Kotlin null and check only non-null values. Wire strings map to
 * enum entries by matching wireValue.
 */
package com.alnemex.android.growth

import java.security.MessageDigest

/**
 * A null input becomes the JSON null value instead of dropping the field; for example,
 * jsonLong(null) yields DirectInviteRecoveryV3JsonNull.
 */
internal fun jsonString(value: String?): DirectInviteRecoveryV3JsonValue =
    value?.let(::DirectInviteRecoveryV3JsonString) ?: DirectInviteRecoveryV3JsonNull
internal fun jsonLong(value: Long?): DirectInviteRecoveryV3JsonValue =
    value?.let(::DirectInviteRecoveryV3JsonLong) ?: DirectInviteRecoveryV3JsonNull
internal fun jsonObject(value: DirectInviteRecoveryV3JsonObject?): DirectInviteRecoveryV3JsonValue =
    value ?: DirectInviteRecoveryV3JsonNull

internal fun DirectInviteRecoveryV3JsonObject.string(name: String) = required(this, name).requireString(name)
/**
 * The field must still be present, and only an explicit JSON null gives Kotlin null. Any other
 * value must pass requireString.
 */
internal fun DirectInviteRecoveryV3JsonObject.nullableString(name: String): String? = when (val value = required(this, name)) {
    DirectInviteRecoveryV3JsonNull -> null
    else -> value.requireString(name)
}
/**
 * Zero fails here but passes nonNegativeLong. For example, 0 fails positiveLong, while 5 passes
 * both checks.
 */
internal fun DirectInviteRecoveryV3JsonObject.positiveLong(name: String): Long =
    required(this, name).requireLong(name).also { if (it <= 0) invalidField(name, "must be positive") }
internal fun DirectInviteRecoveryV3JsonObject.nonNegativeLong(name: String): Long =
    required(this, name).requireLong(name).also { if (it < 0) invalidField(name, "must be non-negative") }
internal fun DirectInviteRecoveryV3JsonObject.nullablePositiveLong(name: String): Long? = when (val value = required(this, name)) {
    DirectInviteRecoveryV3JsonNull -> null
    else -> value.requireLong(name).also {
        if (it <= 0) invalidField(name, "must be positive")
    }
}
internal fun DirectInviteRecoveryV3JsonObject.nullableNonNegativeLong(name: String): Long? = when (val value = required(this, name)) {
    DirectInviteRecoveryV3JsonNull -> null
    else -> value.requireLong(name).also {
        if (it < 0) invalidField(name, "must be non-negative")
    }
}

/**
 * Accepts exactly 64 lowercase hex characters, so an uppercase digest or one with a prefix fails.
 */
internal fun DirectInviteRecoveryV3JsonObject.sha256(name: String): String =
    string(name).also { value ->
        if (!value.matches(Regex("^[0-9a-f]{64}$")))
            invalidField(name, "must be lowercase SHA-256")
    }
internal fun DirectInviteRecoveryV3JsonObject.nullableSha256(name: String): String? =
    nullableString(name)?.also { value ->
        if (!value.matches(Regex("^[0-9a-f]{64}$")))
            invalidField(name, "must be lowercase SHA-256")
    }

/**
 * The Nothing return type lets callers use it after ?: and inside also. The message joins the
 * field name and detail, as in "count must be positive".
 */
private fun invalidField(name: String, detail: String): Nothing =
    throw DirectInviteRecoveryV3CodecException(DirectInviteRecoveryV3CodecFailure.InvalidValue, "$name $detail")

// Resolves a wire value to its enum entry; unknown values are rejected.
internal fun <E> List<E>.fromWire(value: String, field: String): E where E : Enum<E>, E : DirectInviteRecoveryV3WireEnum =
    firstOrNull { it.wireValue == value } ?: invalidField(field, "is outside the closed enum")

/**
 * Without a distinct JVM name, this overload and the extension fromWire would both compile to the
 * same static signature (List, String, String).
 */
@JvmName("fromWireOf")
internal fun <E> fromWire(entries: List<E>, value: String, field: String): E where E : Enum<E>, E : DirectInviteRecoveryV3WireEnum =
    entries.fromWire(value, field)
