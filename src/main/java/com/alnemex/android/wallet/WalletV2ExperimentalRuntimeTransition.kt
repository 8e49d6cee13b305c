/*
 * Ties a publish to the generation and build configuration that opened it.
 */
package com.alnemex.android.wallet

data class WalletV2ExperimentalRuntimeTransition(
    val generation: Long,
    val buildConfiguration: WalletV2FeatureConfiguration
)
