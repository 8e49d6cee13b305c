/*
 * Pairs an expected peer binding hash with an authenticated observed one.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3ExpectedPeerBindingEvidence(
    val expectedPeerBindingHash: String,
    val authenticatedObservedPeerBindingHash: String
)
