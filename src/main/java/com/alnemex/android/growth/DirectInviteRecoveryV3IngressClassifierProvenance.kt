package com.alnemex.android.growth

/**
 * File-private, so code outside this file cannot name this marker.
 */
private data object DirectInviteRecoveryV3IngressClassifierProvenance
