package com.alnemex.android.growth

/**
 * Marker that a decrypt request came from the V3 bootstrap path.
 */
internal data object DirectInviteRecoveryV3BootstrapDecryptRequestProvenance
