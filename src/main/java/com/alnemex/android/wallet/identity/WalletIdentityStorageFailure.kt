/*
 * Storage failure kinds, each with a fixed snake_case string that the exception uses as its
 * message.
 */
package com.alnemex.android.wallet.identity

enum class WalletIdentityStorageFailure(val wireValue: String) {
    InvalidState("invalid_state"),
    ContactNotFound("contact_not_found"),
    StorageConflict("storage_conflict"),
    LocalStorage("local_storage")
}
