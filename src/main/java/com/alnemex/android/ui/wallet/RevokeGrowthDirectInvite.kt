/*
 * Revokes one active sender invite by its record id and returns the orchestrator's result without
 * reloading sender management.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult

internal suspend fun revokeGrowthDirectInvite(
    orchestrator: DirectInviteProductOrchestrator,
    active: DirectInviteProductResult.SenderActive,
): DirectInviteProductResult = orchestrator.revoke(active.recordId)
