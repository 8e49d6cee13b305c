/*
 * Defines each vault lifecycle status, the string stored for it, and which statuses end the
 * lifecycle: Matured, Recovered and SpentExternally report isTerminal.
 */
package com.alnemex.android.wallet.vault

enum class VaultLifecycleStatus(
    val persistedValue: String
) {
    Active("active"),
    UpdatePending("update_pending"),
    UpdateReady("update_ready"),
    Locked("locked"),
    MatureReady("mature_ready"),
    Matured("matured"),
    Recovered("recovered"),
    SpentExternally("spent_externally");

    val isTerminal: Boolean
        get() = this in terminalStatuses

    companion object {
        val terminalStatuses: Set<VaultLifecycleStatus> = setOf(
            Matured,
            Recovered,
            SpentExternally
        )

        fun fromPersisted(value: String): VaultLifecycleStatus {
            // Matching is exact, so any string that is not equal to exactly one persistedValue
            // falls to invalidVaultRecord() instead of a default status.
            return entries.singleOrNull { it.persistedValue == value } ?: invalidVaultRecord()
        }
    }
}
