/*
 * Saves the owner's display name, then asks the orchestrator to create an invite labelled for the
 * recipient, and returns the orchestrator's result unchanged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.GrowthDirectInviteProfileService
import com.alnemex.android.wallet.WalletSummary

internal suspend fun createGrowthDirectInviteResult(
    service: GrowthDirectInviteProfileService,
    summary: WalletSummary,
    normalizedProfileName: String,
    directInviteOrchestrator: DirectInviteProductOrchestrator,
    normalizedRecipientLabel: String,
): DirectInviteProductResult {
    // The save comes first, so the name is stored even if invite creation then fails.
    service.saveDisplayName(summary, normalizedProfileName)
    // The user has confirmed the disclosure before this runs.
    return directInviteOrchestrator.createInvite(
        ownerDisplayName = normalizedProfileName,
        senderRecipientLabel = normalizedRecipientLabel,
        disclosureConfirmed = true,
    )
}
