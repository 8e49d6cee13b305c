/*
 * Declares a stateless singleton marker type for barrier-release provenance.
 */
package com.alnemex.android.growth

internal data object DirectInviteRecoveryV3BarrierReleaseProvenance
