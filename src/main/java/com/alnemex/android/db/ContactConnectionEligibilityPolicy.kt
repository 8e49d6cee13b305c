/*
 * Stateless rules for a contact's connection status, where a null contact counts as not connected,
 * and for whether it can be picked for a group.
 */
package com.alnemex.android.db

object ContactConnectionEligibilityPolicy {
    fun isConnected(contact: ContactEntity?): Boolean =
        contact?.connectionKind == ContactConnectionKind.Connected

    /**
     * An unconnected contact stays selectable if it is already a member; its address is trimmed
     * and lowercased first, so existingMemberAddresses must hold that normalized form.
     */
    fun canSelectForGroup(contact: ContactEntity, existingMemberAddresses: Set<String>): Boolean =
        isConnected(contact) || existingMemberAddresses.contains(contact.address.trim().lowercase())
}
