/*
 * Declares a single-instance object with no members.
 */
package com.alnemex.android.growth

internal data object DirectInviteRecoveryV3DedicatedBarrierRequestProvenance
