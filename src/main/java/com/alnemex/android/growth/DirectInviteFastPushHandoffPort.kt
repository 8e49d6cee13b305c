/*
 * Sends a direct invite handoff as a fast push wake and maps the transport's receipt to a
 * retryable, accepted or security-terminal result. The transport and the enable check can both be
 * injected; by default they are FastPushClient and the outbound policy flag.
 */
package com.alnemex.android.growth

import com.alnemex.android.fast.FastPushClient
import com.alnemex.android.fast.FastPushOutboundPolicy
import com.alnemex.android.fast.FastPushTransport
import com.alnemex.android.fast.toWakeRequest

internal class DirectInviteFastPushHandoffPort(
    private val transport: FastPushTransport = FastPushClient(),
    private val isEnabled: () -> Boolean = { FastPushOutboundPolicy.allowed },
) : DirectInviteFastHandoffPort {
    override val available: Boolean
        get() = isEnabled()

    override suspend fun send(plan: DirectInviteFastHandoffPlan): DirectInviteFastHandoffSendResult {
        if (!available) return DirectInviteFastHandoffSendResult.Retryable
        // Any failure thrown by sendWake is turned into Retryable instead of being passed to the
        // caller.
        val receipt = runCatching { transport.sendWake(plan.envelope.toWakeRequest()) }
            .getOrElse { return DirectInviteFastHandoffSendResult.Retryable }
        // A receipt that echoes a different message id is a security failure. This check runs
        // before the acceptance check, so a mismatched receipt is never accepted, even if it is
        // marked deduped.
        if (receipt.fastMessageId != plan.envelope.fastMessageId) {
            return DirectInviteFastHandoffSendResult.SecurityTerminal
        }
        // Accepted or deduped both count as success, so resending a wake that was already
        // delivered still returns Accepted.
        if (!receipt.accepted && !receipt.deduped) return DirectInviteFastHandoffSendResult.Retryable
        return DirectInviteFastHandoffSendResult.Accepted(receipt.fastMessageId)
    }
}
