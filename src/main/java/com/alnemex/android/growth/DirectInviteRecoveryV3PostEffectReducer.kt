/*
 * Folds the outcome of a create or claim mutation into the next recovery record, handing most
 * transitions to DirectInviteRecoveryV3TransitionFactory. Service failures first pass through
 * DirectInviteRecoveryV3PostEffectFailurePolicy, whose disposition picks the transition. A null
 * return means the outcome yields no new record: read successes and client failures that are not
 * ambiguous. Neither when has an else branch, so a new result or disposition case fails to compile
 * until it is handled here.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteClaimResponseV1
import com.alnemex.android.protocol.DirectInviteCreateResponseV1

internal object DirectInviteRecoveryV3PostEffectReducer {
    /**
     * On the sender side, a created invite advances through senderCreateSucceeded, while gate-off,
     * ambiguous transport and recoverable service failures all end in sender create recovery.
     */
    fun reduceCreate(
        current: DirectInviteRecoveryV3Record,
        result: DirectInviteClientResult<DirectInviteExactAuthenticatedResponse<DirectInviteCreateResponseV1>>,
        nowEpochMs: Long,
    ): DirectInviteRecoveryV3Record? =
        when (result) {
            is DirectInviteClientResult.ReadSuccess -> null
            is DirectInviteClientResult.MutationSuccess -> {
                DirectInviteRecoveryV3TransitionFactory.senderCreateSucceeded(
                    current,
                    result.value,
                    nowEpochMs,
                )
            }
            // GateOff is an object, matched by equality rather than an is-check.
            DirectInviteClientResult.GateOff -> {
                // Keeps the record but moves it to SenderCreateRecovery with a GateOff pause
                // reason; the ambiguous-transport path below goes through the factory instead.
                current.next(
                    nowEpochMs = nowEpochMs,
                    flowPhase = DirectInviteRecoveryV3FlowPhase.SenderCreateRecovery,
                    pauseReason = DirectInviteRecoveryV3PauseReason.GateOff,
                )
            }
            is DirectInviteClientResult.ClientFailure -> {
                // Only MutationTransportAmbiguous leads to recovery; every other client failure
                // reason returns null.
                if (result.reason == DirectInviteClientResult.Reason.MutationTransportAmbiguous) {
                    DirectInviteRecoveryV3TransitionFactory.senderCreateRecovery(current, nowEpochMs)
                } else {
                    null
                }
            }
            is DirectInviteClientResult.ServiceFailure -> {
                // Example: ClockSkew maps to Recovery and calls senderCreateRecovery. Expired is
                // not listed for create, so it maps to DefinitiveRejected and calls
                // senderCreateRejected.
                val disposition = DirectInviteRecoveryV3PostEffectFailurePolicy
                    .create(result.error.code)
                when (disposition) {
                    DirectInviteCreateServiceFailureDisposition.DefinitiveRejected -> {
                        DirectInviteRecoveryV3TransitionFactory.senderCreateRejected(
                            current,
                            nowEpochMs,
                        )
                    }
                    DirectInviteCreateServiceFailureDisposition.Recovery -> {
                        DirectInviteRecoveryV3TransitionFactory.senderCreateRecovery(
                            current,
                            nowEpochMs,
                        )
                    }
                }
            }
        }

    /**
     * The claimant side mirrors reduceCreate, but splits service failures into a preview retry,
     * four terminal phases and recovery.
     */
    fun reduceClaim(
        current: DirectInviteRecoveryV3Record,
        result: DirectInviteClientResult<DirectInviteExactAuthenticatedResponse<DirectInviteClaimResponseV1>>,
        nowEpochMs: Long,
    ): DirectInviteRecoveryV3Record? =
        when (result) {
            is DirectInviteClientResult.ReadSuccess -> null
            is DirectInviteClientResult.MutationSuccess -> {
                DirectInviteRecoveryV3TransitionFactory.claimantReceiptStored(
                    current,
                    result.value,
                    nowEpochMs,
                )
            }
            DirectInviteClientResult.GateOff -> {
                // Pauses in ClaimantClaimGatePaused with reason GateOff through nextClaimant,
                // which takes its arguments positionally in the order time, phase, reason.
                current.nextClaimant(
                    nowEpochMs,
                    DirectInviteRecoveryV3FlowPhase.ClaimantClaimGatePaused,
                    DirectInviteRecoveryV3PauseReason.GateOff,
                )
            }
            is DirectInviteClientResult.ClientFailure -> {
                // As for create, only an ambiguous mutation transport moves into claim recovery;
                // other client failures return null.
                if (result.reason == DirectInviteClientResult.Reason.MutationTransportAmbiguous) {
                    DirectInviteRecoveryV3TransitionFactory.claimantClaimRecovery(
                        current,
                        nowEpochMs,
                    )
                } else {
                    null
                }
            }
            is DirectInviteClientResult.ServiceFailure -> {
                // Example: RateLimited gives RetryFromPreview, so the record goes through
                // claimantClaimRejectedToPreview. AlreadyClaimed gives TerminalConsumed, which
                // leads to ClaimantTerminalConsumed.
                val disposition = DirectInviteRecoveryV3PostEffectFailurePolicy
                    .claim(result.error.code)
                when (disposition) {
                    DirectInviteClaimServiceFailureDisposition.RetryFromPreview -> {
                        DirectInviteRecoveryV3TransitionFactory
                            .claimantClaimRejectedToPreview(current, nowEpochMs)
                    }
                    // Each terminal disposition passes its matching terminal flow phase to
                    // claimantTerminal; keep these pairs aligned when adding one.
                    DirectInviteClaimServiceFailureDisposition.TerminalExpired -> {
                        DirectInviteRecoveryV3TransitionFactory.claimantTerminal(
                            current,
                            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalExpired,
                            nowEpochMs,
                        )
                    }
                    DirectInviteClaimServiceFailureDisposition.TerminalRevoked -> {
                        DirectInviteRecoveryV3TransitionFactory.claimantTerminal(
                            current,
                            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalRevoked,
                            nowEpochMs,
                        )
                    }
                    DirectInviteClaimServiceFailureDisposition.TerminalConsumed -> {
                        DirectInviteRecoveryV3TransitionFactory.claimantTerminal(
                            current,
                            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalConsumed,
                            nowEpochMs,
                        )
                    }
                    // Recovery uses the same transition as ambiguous client failures.
                    DirectInviteClaimServiceFailureDisposition.Recovery -> {
                        DirectInviteRecoveryV3TransitionFactory.claimantClaimRecovery(
                            current,
                            nowEpochMs,
                        )
                    }
                    // TerminalUnavailable is the policy's catch-all, so any error code the policy
                    // does not list ends here.
                    DirectInviteClaimServiceFailureDisposition.TerminalUnavailable -> {
                        DirectInviteRecoveryV3TransitionFactory.claimantTerminal(
                            current,
                            DirectInviteRecoveryV3FlowPhase.ClaimantTerminalUnavailable,
                            nowEpochMs,
                        )
                    }
                }
            }
        }
}
