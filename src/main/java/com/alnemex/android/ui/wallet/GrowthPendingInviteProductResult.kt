/*
 * Inspects the pending invite for the token's expected value and reports GatePaused when no
 * orchestrator is available.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.GrowthPendingOperationToken

internal class GrowthPendingInviteProductResult(
    private val orchestrator: DirectInviteProductOrchestrator?,
    private val token: GrowthPendingOperationToken,
) {
    /**
     * A missing orchestrator counts as a paused gate, so callers always receive a non-null result.
     */
    suspend operator fun invoke(): DirectInviteProductResult = orchestrator?.inspectPending(token.expected)
        ?: DirectInviteProductResult.GatePaused
}
