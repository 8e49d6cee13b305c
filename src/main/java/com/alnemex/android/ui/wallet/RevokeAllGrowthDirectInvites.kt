/*
 * Revokes every direct invite in the snapshot, then reloads sender management state and returns
 * both. The second value is null whenever restoreSenderManagement returns null, and the reload
 * runs only if revokeAll returns normally.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteRevokeAllResult
import com.alnemex.android.growth.DirectInviteRevokeAllSnapshot
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot

internal suspend fun revokeAllGrowthDirectInvites(
    orchestrator: DirectInviteProductOrchestrator,
    snapshot: DirectInviteRevokeAllSnapshot,
): Pair<DirectInviteRevokeAllResult, DirectInviteSenderManagementSnapshot?> {
    val result = orchestrator.revokeAll(snapshot)
    return result to orchestrator.restoreSenderManagement()
}
