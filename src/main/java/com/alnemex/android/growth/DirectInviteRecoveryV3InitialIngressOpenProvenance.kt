/*
 * Internal memberless data object with only generated equals, hashCode and toString.
 */
package com.alnemex.android.growth

internal data object DirectInviteRecoveryV3InitialIngressOpenProvenance
