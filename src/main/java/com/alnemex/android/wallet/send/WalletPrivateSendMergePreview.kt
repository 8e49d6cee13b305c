/*
 * Immutable value holding a private send merge preview: request id, clusters, source addresses,
 * input count, Sompi amounts, privacy effect and fingerprint.
 */
package com.alnemex.android.wallet.send

/**
 * As a data class, equality and hashing cover all ten fields.
 */
data class WalletPrivateSendMergePreview(
    val requestId: String,
    val clusterIds: List<String>,
    val sourceAddresses: List<String>,
    val inputCount: Int,
    val totalInputSompi: Long,
    val recipientAmountSompi: Long,
    val feeSompi: Long,
    val changeSompi: Long,
    val privacyEffect: WalletPrivateSendPrivacyEffect,
    val fingerprint: String,
)
