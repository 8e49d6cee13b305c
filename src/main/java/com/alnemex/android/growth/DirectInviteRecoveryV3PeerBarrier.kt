package com.alnemex.android.growth

/** Acceptance record capability. */
internal val DIRECT_INVITE_D6_ACCEPTANCE_PROVENANCE: DirectInviteRecoveryV3AcceptanceProvenance =
    DirectInviteRecoveryV3AcceptanceProvenance

/** Barrier-release capability. */
internal val DIRECT_INVITE_D6_BARRIER_RELEASE_PROVENANCE: DirectInviteRecoveryV3BarrierReleaseProvenance =
    DirectInviteRecoveryV3BarrierReleaseProvenance

/** Dedicated barrier-request capability. */
internal val DIRECT_INVITE_D6_DEDICATED_BARRIER_REQUEST_PROVENANCE:
    DirectInviteRecoveryV3DedicatedBarrierRequestProvenance = DirectInviteRecoveryV3DedicatedBarrierRequestProvenance

/** Post-local publication capability. */
internal val DIRECT_INVITE_D6_POST_LOCAL_PROVENANCE: DirectInviteRecoveryV3PostLocalProvenance =
    DirectInviteRecoveryV3PostLocalProvenance

/** Final-barrier request capability. */
internal val DIRECT_INVITE_D6_FINAL_BARRIER_PROVENANCE: DirectInviteRecoveryV3FinalBarrierProvenance =
    DirectInviteRecoveryV3FinalBarrierProvenance

/** External-release-applied capability. */
internal val DIRECT_INVITE_D6_EXTERNAL_RELEASE_APPLIED_PROVENANCE:
    DirectInviteRecoveryV3ExternalReleaseAppliedProvenance = DirectInviteRecoveryV3ExternalReleaseAppliedProvenance

/** Post-external confirmed publication capability. */
internal val DIRECT_INVITE_D6_POST_EXTERNAL_CONFIRMED_PROVENANCE: DirectInviteRecoveryV3PostExternalConfirmedProvenance =
    DirectInviteRecoveryV3PostExternalConfirmedProvenance
