package com.alnemex.android.growth

/**
 * Private to this file, so no other file can name or pass this object.
 */
private data object DirectInviteRecoveryV3DedicatedBarrierRequestProvenance
