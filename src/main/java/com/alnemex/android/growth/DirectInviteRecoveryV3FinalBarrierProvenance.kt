package com.alnemex.android.growth

/**
 * Identity marker telling factory-produced final barrier CAS sources apart.
 */
internal data object DirectInviteRecoveryV3FinalBarrierProvenance
