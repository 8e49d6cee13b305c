/*
 * Pairs a capability record with a flag telling whether it is fresh exact authority.
 */
package com.alnemex.android.profile

data class ProfileAvatarV2CapabilityAckObservation(
    val record: ProfileAvatarV2CapabilityRecord,
    val isFreshExactAuthority: Boolean,
)
