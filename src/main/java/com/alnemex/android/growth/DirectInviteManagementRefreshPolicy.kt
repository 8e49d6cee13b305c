/*
 * Allows every refresh trigger, and inspects only active items that have a remote identity.
 */
package com.alnemex.android.growth

internal object DirectInviteManagementRefreshPolicy {
    val allowedTriggers: Set<DirectInviteManagementRefreshTrigger> =
        DirectInviteManagementRefreshTrigger.entries.toSet()

    fun shouldInspect(item: DirectInviteSenderManagementItem): Boolean =
        item.status == DirectInviteSenderManagementStatus.Active && item.remoteIdentity != null
}
