/*
 * Restores a pair of claimant previews, or returns null when there is no orchestrator. The second
 * element falls back to restoreVerifiedClaimantPreview only when no pending fast handoff exists;
 * otherwise both elements hold the same handoff.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult

private fun restoredPreviewPair(
    orchestrator: DirectInviteProductOrchestrator?
): Pair<DirectInviteProductResult.VerifiedPreview?, DirectInviteProductResult.VerifiedPreview?>? {
    if (orchestrator == null) return null
    val pending = orchestrator.restorePendingFastHandoff()
    val verified = pending ?: orchestrator.restoreVerifiedClaimantPreview()
    return pending to verified
}
