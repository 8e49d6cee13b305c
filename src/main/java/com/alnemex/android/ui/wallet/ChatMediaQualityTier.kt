/*
 * Defines the two media quality tiers, each with its stored and payload strings, labels and
 * encoding limits: longest image edge, JPEG quality and target video height.
 */
package com.alnemex.android.ui.wallet

enum class ChatMediaQualityTier(
    val storageValue: String,
    val payloadValue: String,
    val label: String,
    val chipLabel: String,
    val imageMaxLongEdgePx: Int,
    val imageJpegQuality: Int,
    val videoTargetHeightPx: Int,
) {
    Standard(
        storageValue = "standard",
        payloadValue = "standard",
        label = "Standard",
        chipLabel = "SD",
        imageMaxLongEdgePx = 1_600,
        imageJpegQuality = 82,
        videoTargetHeightPx = 720
    ),
    Hd(
        storageValue = "hd",
        payloadValue = "hd",
        label = "HD",
        chipLabel = "HD",
        imageMaxLongEdgePx = 3_000,
        imageJpegQuality = 92,
        videoTargetHeightPx = 1_080
    );

    /**
     * Flips between the two tiers: Standard gives Hd, Hd gives Standard.
     */
    fun toggled(): ChatMediaQualityTier = if (this == Hd) Standard else Hd

    companion object {
        fun fromStorageValue(value: String?): ChatMediaQualityTier {
            // Null or unmatched values such as "uhd" resolve to Standard.
            return entries.firstOrNull { it.storageValue == value } ?: Standard
        }
    }
}
