/*
 * Lists the network-boundary policies, each tied to its wire string.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3NetworkBoundaryPolicy(val wireValue: String) {
    None("none"),
    ReleaseLeaseBeforeNetworkFreshLeaseForCAS("releaseLeaseBeforeNetworkFreshLeaseForCAS")
}
