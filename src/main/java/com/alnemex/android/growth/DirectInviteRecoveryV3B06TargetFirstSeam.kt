/*
 * Single Boolean check on the target record, named for the point before the source
 * compare-and-delete; its Continue object answers true for every target.
 */
package com.alnemex.android.growth

internal fun interface DirectInviteRecoveryV3B06TargetFirstSeam {
    fun continueBeforeSourceCompareDelete(target: DirectInviteRecoveryV3Record): Boolean
    data object Continue : DirectInviteRecoveryV3B06TargetFirstSeam {
        override fun continueBeforeSourceCompareDelete(target: DirectInviteRecoveryV3Record): Boolean = true
    }
}
