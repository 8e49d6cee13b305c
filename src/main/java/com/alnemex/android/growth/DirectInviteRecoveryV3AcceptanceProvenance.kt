/*
 * Declares a singleton marker whose string form is its own name.
 */
package com.alnemex.android.growth

internal data object DirectInviteRecoveryV3AcceptanceProvenance {
    override fun toString(): String = "DirectInviteRecoveryV3AcceptanceProvenance"
}
