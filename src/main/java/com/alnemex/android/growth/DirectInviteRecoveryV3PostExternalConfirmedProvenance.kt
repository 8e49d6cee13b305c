/*
 * Member-less singleton whose only distinguishing property is its object identity.
 */
package com.alnemex.android.growth

internal data object DirectInviteRecoveryV3PostExternalConfirmedProvenance
