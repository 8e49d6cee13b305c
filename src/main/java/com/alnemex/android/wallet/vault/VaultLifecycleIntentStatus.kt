/*
 * Maps each intent status to its stored string; fromPersisted throws IllegalArgumentException
 * through invalidVaultRecord for any unknown string.
 */
package com.alnemex.android.wallet.vault

enum class VaultLifecycleIntentStatus(
    val persistedValue: String,
) {
    Pending("pending"),
    Observed("observed"),
    Cancelled("cancelled"),
    Expired("expired");

    companion object {
        fun fromPersisted(value: String): VaultLifecycleIntentStatus {
            return entries.singleOrNull { it.persistedValue == value } ?: invalidVaultRecord()
        }
    }
}
