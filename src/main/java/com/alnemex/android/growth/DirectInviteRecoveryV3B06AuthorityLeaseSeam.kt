/*
 * Single no-result hook named for the point after an authority lease is acquired; its Continue
 * object does nothing there.
 */
package com.alnemex.android.growth

fun interface DirectInviteRecoveryV3B06AuthorityLeaseSeam {
    fun afterAuthorityLeaseAcquired()
    data object Continue : DirectInviteRecoveryV3B06AuthorityLeaseSeam {
        override fun afterAuthorityLeaseAcquired() = Unit
    }
}
