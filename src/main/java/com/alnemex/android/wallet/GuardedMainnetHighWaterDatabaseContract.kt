/*
 * Fixed names and size limits for the high-water database; 256 KiB at 4,096 bytes per page gives
 * 64 pages.
 */
package com.alnemex.android.wallet

internal object GuardedMainnetHighWaterDatabaseContract {
    const val DatabaseName = "wallet-guarded-mainnet-high-water-v1.db"
    const val Version = 1
    const val Table = "wallet_guarded_mainnet_high_water"
    const val PageBytes = 4096L
    const val MaximumArtifactBytes = 256L * 1024L
    const val MaximumPages = MaximumArtifactBytes / PageBytes
}
