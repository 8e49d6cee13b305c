/*
 * Suspend function object that passes its string argument to the orchestrator's revoke and returns
 * the result.
 */
package com.alnemex.android.growth

private class DirectInviteProductOrchestratorRevokeReference(
    private val receiver: DirectInviteProductOrchestrator
) : suspend (String) -> DirectInviteProductResult {
    override suspend fun invoke(p1: String): DirectInviteProductResult =
        receiver.revoke(p1)
}
