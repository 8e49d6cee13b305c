/*
 * Lists the lifecycle operations with their stored strings; fromPersisted returns the single exact
 * match and throws IllegalArgumentException through invalidVaultRecord for anything else,
 * including case variants.
 */
package com.alnemex.android.wallet.vault

enum class VaultLifecycleOperation(
    val persistedValue: String,
) {
    AllowlistSpend("allowlist_spend"),
    AllowlistPropose("allowlist_propose"),
    AllowlistActivate("allowlist_activate"),
    AllowlistCancel("allowlist_cancel"),
    AllowlistRecovery("allowlist_recovery"),
    SavingsMature("savings_mature"),
    SavingsRecovery("savings_recovery"),
    ExternalSpend("external_spend");

    companion object {
        fun fromPersisted(value: String): VaultLifecycleOperation {
            return entries.singleOrNull { it.persistedValue == value } ?: invalidVaultRecord()
        }
    }
}
