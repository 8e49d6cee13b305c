package com.alnemex.android.growth

/**
 * Private, so nothing outside this file can name this type.
 */
internal data object DirectInviteRecoveryV3RouteExpectationProvenance
