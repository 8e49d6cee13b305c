/*
 * Asks the direct invite orchestrator to refresh sender management for the given trigger, and
 * returns the snapshot it produces.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteManagementRefreshTrigger
import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot

internal suspend fun refreshedDirectInviteSenderManagement(
    orchestrator: DirectInviteProductOrchestrator,
    trigger: DirectInviteManagementRefreshTrigger,
): DirectInviteSenderManagementSnapshot? {
    // A null snapshot from the orchestrator is passed back to the caller unchanged.
    return orchestrator.refreshSenderManagement(trigger = trigger)
}
