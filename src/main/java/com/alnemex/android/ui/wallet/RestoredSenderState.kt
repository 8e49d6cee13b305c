/*
 * Restores the active sender and then the management snapshot through the passive-safety restore
 * calls. A null orchestrator yields a pair of two nulls, not a null pair.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.DirectInviteSenderManagementSnapshot

private suspend fun restoredSenderState(
    orchestrator: DirectInviteProductOrchestrator?
): Pair<DirectInviteProductResult.SenderActive?, DirectInviteSenderManagementSnapshot?> =
    orchestrator?.restoreActiveSenderEnsuringPassiveSafety() to
        orchestrator?.restoreSenderManagementEnsuringPassiveSafety()
