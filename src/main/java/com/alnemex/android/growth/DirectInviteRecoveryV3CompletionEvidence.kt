/*
 * Exposes internal values that each hold a provenance object; the doc comments below call these
 * capabilities. Each value is read from a bare object name, so every read returns the same
 * singleton instance. The first seven are declared as Any, which hides their concrete type from
 * whoever holds the value. The rest keep their specific provenance types, so they can be passed
 * where a parameter demands exactly that type.
 */
package com.alnemex.android.growth

/** Source-file-private D6 completion provenance markers. */
internal val DIRECT_INVITE_D6_BOOTSTRAP_DECRYPT_REQUEST_PROVENANCE: Any =
    DirectInviteRecoveryV3BootstrapDecryptRequestProvenance

/**
 * Like the other Any-typed values, a holder must compare this by identity or check its type before
 * using it as a specific provenance.
 */
internal val DIRECT_INVITE_D6_RECEIPT_NETWORK_PROJECTION_PROVENANCE: Any =
    DirectInviteRecoveryV3ReceiptNetworkProjectionProvenance

internal val DIRECT_INVITE_D6_RECEIPT_AWAIT_PROVENANCE: Any =
    DirectInviteRecoveryV3ReceiptAwaitProvenance

internal val DIRECT_INVITE_D6_LOCAL_MATERIALIZATION_PROVENANCE: Any =
    DirectInviteRecoveryV3LocalMaterializationProvenance

internal val DIRECT_INVITE_D6_RECEIPT_COMMITTED_PROVENANCE: Any =
    DirectInviteRecoveryV3ReceiptCommittedProvenance

internal val DIRECT_INVITE_D6_RECEIPT_NETWORK_PROVENANCE: Any =
    DirectInviteRecoveryV3ReceiptNetworkProvenance
/**
 * Last of the Any-typed values; every value below keeps its concrete provenance type.
 */
internal val DIRECT_INVITE_D6_ATOMIC_RECEIPT_REQUEST_PROVENANCE: Any =
    DirectInviteRecoveryV3AtomicReceiptRequestProvenance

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
