package com.alnemex.android.growth

/** Source-file-private D6 completion provenance markers. */
internal val DIRECT_INVITE_D6_BOOTSTRAP_DECRYPT_REQUEST_PROVENANCE: Any =
    DirectInviteRecoveryV3BootstrapDecryptRequestProvenance

/**
 * Each marker is private to this file, so only code here can hand it over as evidence of origin.
 */
internal val DIRECT_INVITE_D6_RECEIPT_NETWORK_PROJECTION_PROVENANCE: Any =
    DirectInviteRecoveryV3ReceiptNetworkProjectionProvenance

internal val DIRECT_INVITE_D6_RECEIPT_AWAIT_PROVENANCE: Any =
    DirectInviteRecoveryV3ReceiptAwaitProvenance

internal val DIRECT_INVITE_D6_LOCAL_MATERIALIZATION_PROVENANCE: Any =
    DirectInviteRecoveryV3LocalMaterializationProvenance

internal val DIRECT_INVITE_D6_RECEIPT_COMMITTED_PROVENANCE: Any =
    DirectInviteRecoveryV3ReceiptCommittedProvenance
