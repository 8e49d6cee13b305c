/*
 * A stateless internal singleton whose only distinguishing property is its identity.
 */
package com.alnemex.android.growth

internal data object DirectInviteRecoveryV3InitialSealProvenance
