package com.alnemex.android.growth

/**
 * Private, so code outside this file cannot reference this object.
 */
private data object DirectInviteRecoveryV3KasiaOpenProvenance
