/*
 * Lists the results of an atomic receipt commit as a sealed set, so a when over it must handle all
 * seven cases.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3AtomicReceiptCommitOutcome {
    /**
     * Only Committed carries data. As a plain class it compares by reference, unlike the
     * data-object cases.
     */
    class Committed(
        val receipt: DirectInviteRecoveryV3AtomicReceiptCommitReceipt,
    ) : DirectInviteRecoveryV3AtomicReceiptCommitOutcome

    data object GateOff : DirectInviteRecoveryV3AtomicReceiptCommitOutcome

    data object Absent : DirectInviteRecoveryV3AtomicReceiptCommitOutcome

    data object GuardRejected : DirectInviteRecoveryV3AtomicReceiptCommitOutcome

    data object Conflict : DirectInviteRecoveryV3AtomicReceiptCommitOutcome

    data object SessionAdoptionRequired : DirectInviteRecoveryV3AtomicReceiptCommitOutcome

    data object SecurityLocked : DirectInviteRecoveryV3AtomicReceiptCommitOutcome
}
