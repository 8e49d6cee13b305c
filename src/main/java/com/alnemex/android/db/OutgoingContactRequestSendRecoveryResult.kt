/*
 * Carries three counts: snapshots restored before dispatch, retained after dispatch, and pruned.
 */
package com.alnemex.android.db

data class OutgoingContactRequestSendRecoveryResult(
    val restoredBeforeDispatch: Int,
    val retainedAfterDispatch: Int,
    val prunedRecoverySnapshots: Int
)
