package com.alnemex.android.growth

/**
 * Fails with TypeMismatch unless the value is already an object, so no other JSON type is accepted
 * in its place. The same holds for the helpers below. The context text only names the field in the
 * error message.
 */
internal fun DirectInviteRecoveryV3JsonValue.requireObject(context: String): DirectInviteRecoveryV3JsonObject =
    this as? DirectInviteRecoveryV3JsonObject ?: throw DirectInviteRecoveryV3CodecException(
        DirectInviteRecoveryV3CodecFailure.TypeMismatch,
        "$context must be an object",
    )

internal fun DirectInviteRecoveryV3JsonValue.requireArray(context: String): DirectInviteRecoveryV3JsonArray =
    this as? DirectInviteRecoveryV3JsonArray ?: throw DirectInviteRecoveryV3CodecException(
        DirectInviteRecoveryV3CodecFailure.TypeMismatch,
        "$context must be an array",
    )

/**
 * Only a JSON string passes. A number or boolean is never turned into text.
 */
internal fun DirectInviteRecoveryV3JsonValue.requireString(context: String): String {
    return (this as? DirectInviteRecoveryV3JsonString)?.value
        ?: throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.TypeMismatch,
            "$context must be a string",
        )
}

/**
 * Only a value already parsed as a Long passes. A numeric string such as "5" is rejected here.
 */
internal fun DirectInviteRecoveryV3JsonValue.requireLong(context: String): Long =
    (this as? DirectInviteRecoveryV3JsonLong)?.value ?: throw DirectInviteRecoveryV3CodecException(
        DirectInviteRecoveryV3CodecFailure.TypeMismatch,
        "$context must be an Int64",
    )

internal fun DirectInviteRecoveryV3JsonValue.requireBoolean(context: String): Boolean =
    (this as? DirectInviteRecoveryV3JsonBoolean)?.value ?: throw DirectInviteRecoveryV3CodecException(
        DirectInviteRecoveryV3CodecFailure.TypeMismatch,
        "$context must be a boolean",
    )

/**
 * Throws only when the key is absent. The value's type is left to the require* helper called next.
 */
internal fun DirectInviteRecoveryV3JsonObject.required(name: String): DirectInviteRecoveryV3JsonValue =
    get(name) ?: throw DirectInviteRecoveryV3CodecException(
        DirectInviteRecoveryV3CodecFailure.MissingField,
        "Missing field: $name",
    )

/**
 * Unknown fields are checked before missing ones, so an object with both problems reports
 * UnknownField. Names are sorted so the message is always the same.
 */
internal fun DirectInviteRecoveryV3JsonObject.requireExactFields(
    expected: Set<String>,
    context: String,
) {
    val extra = keys - expected
    if (extra.isNotEmpty()) {
        throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.UnknownField,
            "$context has unknown fields: ${extra.sorted().joinToString()}",
        )
    }
    val missing = expected - keys
    if (missing.isNotEmpty()) {
        throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.MissingField,
            "$context is missing fields: ${missing.sorted().joinToString()}",
        )
    }
}

/**
 * Example: required {a}, optional {b}. Keys {a} pass, {a,b} pass, {b} fail with MissingField a,
 * and {a,c} fail with UnknownField c.
 */
internal fun DirectInviteRecoveryV3JsonObject.requireRequiredAndOptionalFields(
    required: Set<String>,
    optional: Set<String>,
    context: String,
) {
    val extra = keys - required - optional
    if (extra.isNotEmpty()) {
        throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.UnknownField,
            "$context has unknown fields: ${extra.sorted().joinToString()}",
        )
    }
    val missing = required - keys
    if (missing.isNotEmpty()) {
        throw DirectInviteRecoveryV3CodecException(
            DirectInviteRecoveryV3CodecFailure.MissingField,
            "$context is missing fields: ${missing.sorted().joinToString()}",
        )
    }
}
