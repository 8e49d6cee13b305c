/*
 * Lists the submit pipeline's outcomes: plain markers for rejection, session adoption, lock and
 * success, plus results that carry a plan for follow-up or conflict.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3SubmitPipelineResult {
    data object GuardRejected : DirectInviteRecoveryV3SubmitPipelineResult

    class Planned(val plan: DirectInviteRecoveryV3Plan) :
        DirectInviteRecoveryV3SubmitPipelineResult

    class Conflict(val plan: DirectInviteRecoveryV3Plan) :
        DirectInviteRecoveryV3SubmitPipelineResult

    data object SessionAdoptionRequired : DirectInviteRecoveryV3SubmitPipelineResult
    data object SecurityLocked : DirectInviteRecoveryV3SubmitPipelineResult
    data object Submitted : DirectInviteRecoveryV3SubmitPipelineResult
}
