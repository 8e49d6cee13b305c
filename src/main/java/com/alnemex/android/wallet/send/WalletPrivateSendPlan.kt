/*
 * Immutable record of a planned private send: the request, source kind and clusters, inputs with
 * snapshot bindings, Sompi totals, optional change, fee policy, mass and fee, privacy effect and
 * fingerprint.
 */
package com.alnemex.android.wallet.send

/**
 * The change field is nullable, so a plan may carry no change binding; equality compares all
 * thirteen fields by value.
 */
data class WalletPrivateSendPlan(
    val request: WalletPrivateSendRequest,
    val sourceKind: WalletPrivateSendSourceKind,
    val sourceClusterIds: List<String>,
    val sourceAddresses: List<String>,
    val inputs: List<WalletPrivateSendPlannedInput>,
    val snapshotBindings: List<WalletPrivateSendSnapshotBinding>,
    val totalInputSompi: Long,
    val recipientAmountSompi: Long,
    val change: WalletPrivateSendChangeBinding?,
    val feePolicy: WalletPrivateSendFeePolicy,
    val massAndFee: WalletPrivateSendMassAndFee,
    val privacyEffect: WalletPrivateSendPrivacyEffect,
    val fingerprint: String,
)
