/*
 * Loads the sender-side direct-invite management snapshot when the management view opens.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteManagementRefreshTrigger
import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot

internal class GrowthDirectInviteRestoredSnapshot(
    private val orchestrator: DirectInviteProductOrchestrator,
) {
    // Falls back to a restore when the view-open refresh yields no snapshot.
    suspend operator fun invoke(): DirectInviteSenderManagementSnapshot? =
        orchestrator.refreshSenderManagement(DirectInviteManagementRefreshTrigger.ViewOpen)
            ?: orchestrator.restoreSenderManagementEnsuringPassiveSafety()
}
