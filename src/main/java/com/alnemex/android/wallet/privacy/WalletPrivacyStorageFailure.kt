/*
 * Storage failure categories, each paired with a fixed string that also serves as the exception
 * message.
 */
package com.alnemex.android.wallet.privacy

enum class WalletPrivacyStorageFailure(val persistedValue: String) {
    InvalidRequest("invalid_request"),
    InvalidState("invalid_state"),
    StorageConflict("storage_conflict"),
    LocalStorage("storage_failure"),
}
