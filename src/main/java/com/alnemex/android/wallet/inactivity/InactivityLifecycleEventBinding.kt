/*
 * Binds a lifecycle event to the vault revision and state hash it expects; validate checks every
 * field and needs a revision above zero.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityLifecycleEventBinding(
    val eventId: String,
    val vaultId: String,
    val expectedRevision: Long,
    val expectedStateHash: String,
) {
    fun validate() {
        requireInactivityHash(eventId)
        requireInactivityIdentifier(vaultId)
        require(expectedRevision > 0)
        requireInactivityHash(expectedStateHash)
    }
}
