/*
 * Holds the projected sender items plus the trigger of the refresh that produced them. Each
 * derived view is recomputed from items on every access.
 */
package com.alnemex.android.growth

internal data class DirectInviteSenderManagementSnapshot(
    val items: List<DirectInviteSenderManagementItem>,
    val refreshedBy: DirectInviteManagementRefreshTrigger? = null,
) {
    val activeItems: List<DirectInviteSenderManagementItem>
        get() = items.filter {
            it.status == DirectInviteSenderManagementStatus.Active ||
                it.status == DirectInviteSenderManagementStatus.Revoking ||
                it.status == DirectInviteSenderManagementStatus.Recovery
        }
    val historyItems: List<DirectInviteSenderManagementItem>
        get() {
            val active = activeItems
            // History is every item not found in activeItems, so the two views split items between
            // them.
            return items.filterNot { it in active }
        }
    /**
     * Can be smaller than activeItems.size, since expired items and phases outside the slot set do
     * not count.
     */
    val activeSlotCount: Int
        get() = items.count { it.countsTowardActiveLimit }
    val revocableRecordIds: List<String>
        get() = items.filter { it.canRevoke }.map { it.recordId }

    fun withTrigger(trigger: DirectInviteManagementRefreshTrigger): DirectInviteSenderManagementSnapshot =
        copy(refreshedBy = trigger)

    companion object {
        val Empty = DirectInviteSenderManagementSnapshot(emptyList())
    }
}
