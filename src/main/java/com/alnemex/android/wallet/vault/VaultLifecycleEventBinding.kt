/*
 * Ties an event to one vault, the revision it expects (greater than zero) and the expected state
 * hash.
 */
package com.alnemex.android.wallet.vault

data class VaultLifecycleEventBinding(
    val eventId: String,
    val vaultId: String,
    val expectedRevision: Long,
    val expectedStateHash: String,
) {
    fun validate() {
        requireVaultHash(eventId)
        requireVaultIdentifier(vaultId)
        require(expectedRevision > 0L)
        requireVaultHash(expectedStateHash)
    }
}
