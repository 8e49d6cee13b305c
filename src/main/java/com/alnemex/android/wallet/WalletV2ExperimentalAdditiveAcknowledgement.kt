/*
 * Holds catalog and warning versions, a version for each capability, and whether loss risk is
 * accepted.
 */
package com.alnemex.android.wallet

data class WalletV2ExperimentalAdditiveAcknowledgement(
    val catalogVersion: Int,
    val warningVersion: Int,
    val capabilityVersions: Map<WalletV2ExperimentalCapability, Int>,
    val acceptsLossRisk: Boolean,
)
