/*
 * Revokes a direct invite by its record id, then reloads the sender management snapshot. Both
 * values are returned so the caller gets the outcome and the refreshed state together.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.DirectInviteSenderManagementItem
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot

internal suspend fun revokeGrowthDirectInviteItem(
    directInviteProductOrchestrator: DirectInviteProductOrchestrator,
    item: DirectInviteSenderManagementItem
): Pair<DirectInviteProductResult, DirectInviteSenderManagementSnapshot?> {
    val result = directInviteProductOrchestrator.revoke(item.recordId)
    // The reload runs after every revoke that returns, whatever its result, so the snapshot
    // already reflects the revocation.
    val snapshot = directInviteProductOrchestrator.restoreSenderManagement()
    return result to snapshot
}
