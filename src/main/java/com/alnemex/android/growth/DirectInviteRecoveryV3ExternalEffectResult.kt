/*
 * Outcome of an external effect: completed with evidence, or one of two states without data,
 * retryable or security-terminal.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3ExternalEffectResult {
    class Completed(
        val evidence: DirectInviteRecoveryV3EffectEvidence
    ) : DirectInviteRecoveryV3ExternalEffectResult

    data object Retryable : DirectInviteRecoveryV3ExternalEffectResult

    data object SecurityTerminal : DirectInviteRecoveryV3ExternalEffectResult
}
