/*
 * Models each stage of an auth flow as a sealed set of states, so a `when` over them is
 * exhaustive; every state except Idle carries the AuthLink it concerns.
 */
package com.alnemex.android.auth

sealed interface AlneMexAuthFlowState {
    data object Idle : AlneMexAuthFlowState

    data class WaitingForWallet(
        val link: AuthLink,
    ) : AlneMexAuthFlowState

    data class Working(
        val link: AuthLink,
        val phase: AlneMexAuthWorkPhase,
    ) : AlneMexAuthFlowState

    data class Approved(
        val link: AuthLink,
    ) : AlneMexAuthFlowState

    /**
     * Holds a nullable target and whether the return was blocked, alongside the link.
     */
    data class ReturnFailed(
        val link: AuthLink,
        val target: String?,
        val wasBlocked: Boolean,
    ) : AlneMexAuthFlowState

    data class Failed(
        val link: AuthLink,
        val codeOrMessage: String,
    ) : AlneMexAuthFlowState
}
