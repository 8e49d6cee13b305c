/*
 * Limits active sender invites and normalizes recipient labels.
 */
package com.alnemex.android.growth

internal object DirectInviteSenderManagementPolicy {
    const val maximumActiveInvites: Int = 20

    /**
     * The check is strictly less-than, so 19 used slots allow one more and 20 allow none.
     */
    fun canCreate(snapshot: DirectInviteSenderManagementSnapshot): Boolean =
        snapshot.activeSlotCount < maximumActiveInvites

    fun normalizedRecipientLabel(rawValue: String): String? =
        DirectInviteSenderRecipientLabel.normalize(rawValue)
}
