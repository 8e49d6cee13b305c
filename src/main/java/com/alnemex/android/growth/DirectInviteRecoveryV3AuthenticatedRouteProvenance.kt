package com.alnemex.android.growth

/**
 * Module-private marker identifying route evidence created by the D5 route code.
 */
internal data object DirectInviteRecoveryV3AuthenticatedRouteProvenance
