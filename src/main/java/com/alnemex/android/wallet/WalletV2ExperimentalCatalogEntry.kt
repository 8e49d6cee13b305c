/*
 * Pairs one capability with its catalog status, such as included or technically locked.
 */
package com.alnemex.android.wallet

data class WalletV2ExperimentalCatalogEntry(
    val capability: WalletV2ExperimentalCapability,
    val status: WalletV2ExperimentalCatalogStatus,
)
