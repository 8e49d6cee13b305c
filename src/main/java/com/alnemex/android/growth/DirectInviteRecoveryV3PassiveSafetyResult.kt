/*
 * A closed set of five payload-free outcomes of a passive safety check. As data objects they are
 * singletons, and because the interface is sealed a when over them can be exhaustive without an
 * else branch.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3PassiveSafetyResult {
    data object Absent : DirectInviteRecoveryV3PassiveSafetyResult
    data object Rejected : DirectInviteRecoveryV3PassiveSafetyResult
    data object AlreadyPaused : DirectInviteRecoveryV3PassiveSafetyResult
    data object Paused : DirectInviteRecoveryV3PassiveSafetyResult
    data object SecurityLocked : DirectInviteRecoveryV3PassiveSafetyResult
}
