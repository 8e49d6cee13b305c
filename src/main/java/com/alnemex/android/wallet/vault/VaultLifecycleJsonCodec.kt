/*
 * Strict readers for stored JSON records: each one requires the key to exist, checks the value's
 * runtime type and range, and throws IllegalArgumentException through require otherwise. The
 * optional readers treat an explicit JSON null as absent but still require the key. putNullable
 * writes that same null, so writing and reading agree.
 */
package com.alnemex.android.wallet.vault

import org.json.JSONObject

internal fun requireJson(value: String) {
    require(value.isNotEmpty())
    // Size is counted in UTF-8 bytes, so 20,000 two-byte characters give 40,000 bytes and fail the
    // 32,768-byte cap.
    require(value.toByteArray(Charsets.UTF_8).size <= VaultLifecyclePersistenceContract.MaximumJsonBytes)
}

internal fun requireInt(value: JSONObject, field: String): Int {
    val number = requireLong(value, field)
    // Only the upper bound is checked here because requireLong already rejects negatives, leaving
    // 0..Int.MAX_VALUE.
    require(number <= Int.MAX_VALUE)
    return number.toInt()
}

internal fun requireLong(value: JSONObject, field: String): Long {
    require(value.has(field))
    val raw = value.get(field)
    // Only integral boxed types pass, so a Double such as 1.5 or a numeric string is rejected
    // rather than truncated.
    require(raw is Byte || raw is Short || raw is Int || raw is Long)
    val number = (raw as Number).toLong()
    require(number >= 0)
    return number
}

internal fun optionalLong(value: JSONObject, field: String): Long? {
    require(value.has(field))
    return if (value.get(field) == JSONObject.NULL) null else requireLong(value, field)
}

internal fun requireString(value: JSONObject, field: String): String {
    require(value.has(field))
    val raw = value.get(field)
    require(raw is String && raw.isNotEmpty())
    return raw
}

internal fun optionalString(value: JSONObject, field: String): String? {
    require(value.has(field))
    return if (value.get(field) == JSONObject.NULL) null else requireString(value, field)
}

internal fun requireObject(value: JSONObject, field: String): JSONObject {
    require(value.has(field))
    val raw = value.get(field)
    require(raw is JSONObject)
    return raw
}

internal fun optionalObject(value: JSONObject, field: String): JSONObject? {
    require(value.has(field))
    return if (value.get(field) == JSONObject.NULL) null else requireObject(value, field)
}

internal fun keysOf(value: JSONObject): Set<String> = value.keys().asSequence().toSet()

internal fun JSONObject.putNullable(field: String, value: Any?): JSONObject = put(field, value ?: JSONObject.NULL)

internal fun String.requireVaultIdentifier() = requireVaultIdentifier(this)

internal fun String.requireVaultHash() = requireVaultHash(this)

internal fun String?.requireOptionalVaultHash() = requireOptionalVaultHash(this)
