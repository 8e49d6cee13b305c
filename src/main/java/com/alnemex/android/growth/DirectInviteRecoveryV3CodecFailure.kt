/*
 * Lists the reasons a recovery codec rejects input, from empty or oversized bytes through JSON
 * shape errors to field-level problems.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3CodecFailure {
    EmptyInput,
    InputTooLarge,
    Utf8Bom,
    InvalidUtf8,
    InvalidJson,
    DuplicateKey,
    InvalidInteger,
    IntegerOverflow,
    InvalidString,
    NestingTooDeep,
    NonCanonicalJson,
    InvalidBase64Url,
    DecodedValueTooLarge,
    TypeMismatch,
    MissingField,
    UnknownField,
    InvalidValue,
}
