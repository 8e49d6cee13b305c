/*
 * Lists the failure kinds a journal operation can report, each paired with a fixed snake_case wire
 * string that the journal exception uses as its message.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsMediaUploadJournalFailure(val wireValue: String) {
    FeatureDisabled("feature_disabled"),
    InvalidInput("invalid_input"),
    InvalidTransition("invalid_transition"),
    Conflict("conflict"),
    DuplicateOperation("duplicate_operation"),
    NotFound("not_found"),
    Capacity("capacity"),
    CorruptRecord("corrupt_record"),
    UnsupportedSchema("unsupported_schema"),
    EncryptionUnavailable("encryption_unavailable"),
    LocalStorage("local_storage"),
}
