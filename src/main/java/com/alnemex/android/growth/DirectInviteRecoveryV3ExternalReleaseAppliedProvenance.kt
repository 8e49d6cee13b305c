package com.alnemex.android.growth

/**
 * Identity marker telling factory-produced applied release results apart.
 */
internal data object DirectInviteRecoveryV3ExternalReleaseAppliedProvenance
