package com.alnemex.android.chat

/**
 * Decides which addresses a group action adds: the normalized requested addresses, less the owner
 * and the members already there, all compared without case. Each added address must be a
 * connected contact.
 */
internal object GroupContactAdmissionPolicy {
    fun newCandidateAddresses(
        addresses: List<String>,
        ownerAddress: String,
        existingAddresses: List<String>,
    ): List<String> {
        val excluded = (existingAddresses + ownerAddress).normalizedGroupAddresses().toSet()
        return addresses.normalizedGroupAddresses().filterNot { it in excluded }
    }

    suspend fun requireConnected(
        addresses: List<String>,
        isConnected: suspend (String) -> Boolean,
    ) {
        val notConnected = addresses.filterNot { isConnected(it) }
        require(notConnected.isEmpty()) {
            "Gruppen koennen nur verbundene Kontakte aufnehmen: " + notConnected.joinToString()
        }
    }
}
