/*
 * Names each stage at which owner ingress can stop. Each constant carries a fixed snake_case
 * wireValue, so the string form stays stable even if a constant is renamed.
 */
package com.alnemex.android.growth

/**
 * Stages travel inside Retryable and SecurityTerminal results, and this enum does not decide which
 * outcome a stage belongs to.
 */
enum class DirectInviteFastOwnerIngressStage(val wireValue: String) {
    CoordinatorUnavailable("coordinator_unavailable"),
    GateUnavailable("gate_unavailable"),
    AuthorityUnavailable("authority_unavailable"),
    WalletUnavailable("wallet_unavailable"),
    InvalidClock("invalid_clock"),
    DeferredWake("deferred_wake"),
    InvalidWire("invalid_wire"),
    DecryptFailed("decrypt_failed"),
    InvalidWrapper("invalid_wrapper"),
    InvalidHandoff("invalid_handoff"),
    SenderMismatch("sender_mismatch"),
    ReceiptUnavailable("receipt_unavailable"),
    ReceiptRejected("receipt_rejected"),
    AuthorityChanged("authority_changed"),
    WalletSnapshotUnavailable("wallet_snapshot_unavailable"),
    OwnerVerificationUnavailable("owner_verification_unavailable"),
    OwnerVerificationRejected("owner_verification_rejected"),
    OwnerBindingChanged("owner_binding_changed"),
    MaterializationFailed("materialization_failed"),
}
