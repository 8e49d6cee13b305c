/*
 * Pairs an optional asset row with its binding and checks that the pair forms a consistent ready
 * or tombstone write.
 */
package com.alnemex.android.db

data class PresentationAssetMutation(
    val asset: PresentationAssetEntity?,
    val binding: PresentationAssetBindingEntity
) {
    /**
     * Ready requires a present asset that passes isVerifiedCompactBlob and whose id and hash match
     * the binding; tombstone requires both ids null; any other state yields false.
     */
    val isVerifiedReadyOrTombstone: Boolean
        get() = when (binding.state) {
            "ready" -> asset != null &&
                binding.assetId == asset.assetId &&
                asset.isVerifiedCompactBlob() &&
                binding.contentSha256Hex == asset.contentSha256Hex

            "tombstone" -> asset == null && binding.assetId == null
            else -> false
        }

    /**
     * JvmName avoids a JVM signature clash with the property's isVerifiedReadyOrTombstone()
     * getter.
     */
    @JvmName("verifiedReadyOrTombstone")
    fun isVerifiedReadyOrTombstone(): Boolean = isVerifiedReadyOrTombstone
}
