/*
 * Lists the results of preparing a receipt as a sealed interface. Only Ready carries data; the
 * singleton cases share names with cases of the pipeline result.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3ReceiptPrepareResult {
    /**
     * Unlike Committed's fields, the projection here is required and never null.
     */
    class Ready(
        val projection: DirectInviteRecoveryV3ReceiptNetworkProjection,
    ) : DirectInviteRecoveryV3ReceiptPrepareResult

    data object Absent : DirectInviteRecoveryV3ReceiptPrepareResult

    data object GateOff : DirectInviteRecoveryV3ReceiptPrepareResult

    data object SessionAdoptionRequired : DirectInviteRecoveryV3ReceiptPrepareResult

    data object SecurityLocked : DirectInviteRecoveryV3ReceiptPrepareResult

    data object GuardRejected : DirectInviteRecoveryV3ReceiptPrepareResult

    data object Conflict : DirectInviteRecoveryV3ReceiptPrepareResult
}
