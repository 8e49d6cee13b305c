/*
 * Models the two outcomes of an avatar-v2 capability ack: a revocation carrying its send time and
 * two flags, or a confirmation wrapping an observation.
 */
package com.alnemex.android.profile

internal sealed interface ProfileAvatarV2CapabilityAckTransition {
    data class Revoked(
        val sentAtMillis: Long,
        val isFreshAuthenticatedEvidence: Boolean,
        val revokedConfirmedAuthority: Boolean,
    ) : ProfileAvatarV2CapabilityAckTransition

    data class Confirmed(
        val observation: ProfileAvatarV2CapabilityAckObservation,
    ) : ProfileAvatarV2CapabilityAckTransition
}
