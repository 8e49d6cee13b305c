/*
 * Recovery step outcomes, each with a wireValue equal to its constant name with a lowercase first
 * letter; renaming a constant leaves its wire string unchanged.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3B06Result(val wireValue: String) {
    TargetPersisted("targetPersisted"),
    TargetPersistedSourcePresent("targetPersistedSourcePresent"),
    Complete("complete"),
    ExpiredDiscarded("expiredDiscarded"),
    SameTransferId("sameTransferId"),
    Conflict("conflict"),
    SessionAdoptionRequired("sessionAdoptionRequired"),
    GuardRejected("guardRejected"),
    SecurityLocked("securityLocked"),
}
