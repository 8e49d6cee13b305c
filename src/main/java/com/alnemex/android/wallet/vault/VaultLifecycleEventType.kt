/*
 * Pairs each vault lifecycle event kind with the string it is stored as, and decodes stored
 * strings back.
 */
package com.alnemex.android.wallet.vault

enum class VaultLifecycleEventType(val persistedValue: String) {
    ObserveUnspent("observe_unspent"),
    Reschedule("reschedule"),
    TransitionObserved("transition_observed"),
    Reorg("reorg");

    companion object {
        fun fromPersisted(value: String): VaultLifecycleEventType {
            // An unknown string goes to invalidVaultRecord().
            return entries.singleOrNull { it.persistedValue == value } ?: invalidVaultRecord()
        }
    }
}
