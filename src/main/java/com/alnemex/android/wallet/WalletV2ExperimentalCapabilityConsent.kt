package com.alnemex.android.wallet

/**
 * Versioned capability consent with the warning version it was accepted under.
 */
data class WalletV2ExperimentalCapabilityConsent(
    val version: Int,
    val warningVersion: Int,
    val acceptedAtMillis: Long,
    val appVersion: String,
    val appBuild: String,
)
