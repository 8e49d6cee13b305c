/*
 * Defines a hook run before a compare-and-swap attempt, with a do-nothing default.
 */
package com.alnemex.android.growth

internal fun interface DirectInviteRecoveryV3SubmitCASObserver {
    fun beforeAttempt()

    data object None : DirectInviteRecoveryV3SubmitCASObserver {
        override fun beforeAttempt() = Unit
    }
}
