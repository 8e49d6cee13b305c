/*
 * Outcomes of one owner ingress attempt: not a direct invite, finished, or stopped at a named
 * stage, either retryably or as a security stop.
 */
package com.alnemex.android.growth

sealed interface DirectInviteFastOwnerIngressResult {
    data object NotDirect : DirectInviteFastOwnerIngressResult

    data object Completed : DirectInviteFastOwnerIngressResult

    data class Retryable(
        val stage: DirectInviteFastOwnerIngressStage,
    ) : DirectInviteFastOwnerIngressResult

    data class SecurityTerminal(
        val stage: DirectInviteFastOwnerIngressStage,
    ) : DirectInviteFastOwnerIngressResult
}
