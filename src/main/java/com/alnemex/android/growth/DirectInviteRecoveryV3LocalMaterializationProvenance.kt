package com.alnemex.android.growth

/**
 * Holds no state, and being private it is visible only inside this file.
 */
private data object DirectInviteRecoveryV3LocalMaterializationProvenance
