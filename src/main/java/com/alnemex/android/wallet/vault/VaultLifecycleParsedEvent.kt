/*
 * Pairs a parsed event with its hash; validate checks the event first, then the hash.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleParsedEvent(
    val event: VaultLifecycleEvent,
    val eventHash: String,
) {
    fun validate() {
        event.validate()
        requireVaultHash(eventHash)
    }
}
