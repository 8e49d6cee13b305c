/*
 * Lists five payload-free observation kinds for the recovery planner.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3PlannerObservation {
    Restart,
    Ambiguous,
    DefinitiveNotAccepted,
    TransactionMassRejected,
    GateRollback,
}
