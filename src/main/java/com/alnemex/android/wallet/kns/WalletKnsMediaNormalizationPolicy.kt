/*
 * Checks a decoded source image's byte size, frame count, completeness and pixel area, then plans
 * output dimensions that fit the media kind's side limit in displayed orientation, and afterwards
 * checks the encoded JPEG against that plan. plan runs before encoding and validateOutput after
 * it, and the two share the returned plan's target width, height and byte limit.
 */
package com.alnemex.android.wallet.kns

import kotlin.ranges.coerceIn

internal object WalletKnsMediaNormalizationPolicy {
    /**
     * 20 * 1024 * 1024 = 20_971_520 bytes; the normalizer checks the same limit before copying its
     * input.
     */
    const val MaximumSourceByteCount = 20 * 1024 * 1024
    const val MaximumSourcePixelCount = 20_000_000L

    fun plan(
        sourceByteCount: Int,
        source: WalletKnsMediaSourceInfo,
        kind: WalletKnsMediaKind
    ): WalletKnsMediaNormalizationPlan {
        if (sourceByteCount <= 0) failMedia(WalletKnsMediaFailure.InvalidImage)
        if (sourceByteCount > MaximumSourceByteCount) {
            failMedia(WalletKnsMediaFailure.MediaTooLarge)
        }
        // Only a single, still, fully decoded image qualifies; multi-frame or animated sources are
        // reported as InvalidImage.
        if (source.imageCount != 1 || source.isAnimated || !source.isComplete) {
            failMedia(WalletKnsMediaFailure.InvalidImage)
        }
        if (source.width <= 0 || source.height <= 0) failMedia(WalletKnsMediaFailure.InvalidImage)
        // Dividing avoids overflowing width * height and is exact: height 5_000 allows width up to
        // 4_000, so 4_000 x 5_000 passes and 4_001 x 5_000 fails.
        if (source.width > MaximumSourcePixelCount / source.height) {
            failMedia(WalletKnsMediaFailure.DimensionsTooLarge)
        }

        // Limits apply to the displayed shape: a 4000 x 3000 source whose orientation swaps axes
        // is planned as 3000 x 4000.
        val displayWidth = if (source.orientation.swapsAxes) source.height else source.width
        val displayHeight = if (source.orientation.swapsAxes) source.width else source.height
        // Images already within the limit keep their size; otherwise the longer side becomes
        // maximumSidePixels, and a square counts as landscape.
        val (targetWidth, targetHeight) =
            if (displayWidth <= kind.maximumSidePixels &&
                displayHeight <= kind.maximumSidePixels
            ) {
                displayWidth to displayHeight
            } else if (displayWidth >= displayHeight) {
                val scaledHeight = proportionalSide(
                    side = displayHeight,
                    longestSide = displayWidth,
                    maximumSide = kind.maximumSidePixels
                )
                kind.maximumSidePixels to scaledHeight
            } else {
                val scaledWidth = proportionalSide(
                    side = displayWidth,
                    longestSide = displayHeight,
                    maximumSide = kind.maximumSidePixels
                )
                scaledWidth to kind.maximumSidePixels
            }

        return WalletKnsMediaNormalizationPlan(
            source = source,
            targetWidth = targetWidth,
            targetHeight = targetHeight,
            maximumOutputByteCount = kind.maximumByteCount
        )
    }

    /**
     * Rejects empty output, output over the plan's byte limit, and JPEG dimensions other than the
     * plan's target.
     */
    fun validateOutput(
        bytes: ByteArray,
        plan: WalletKnsMediaNormalizationPlan
    ) {
        if (bytes.isEmpty()) failMedia(WalletKnsMediaFailure.InvalidImage)
        if (bytes.size > plan.maximumOutputByteCount) {
            failMedia(WalletKnsMediaFailure.MediaTooLarge)
        }
        val output = WalletKnsJpegInspector.inspect(bytes)
        if (
            output.width != plan.targetWidth ||
            output.height != plan.targetHeight
        ) {
            failMedia(WalletKnsMediaFailure.InvalidImage)
        }
    }

    /**
     * Rounds side * maximumSide / longestSide half-up in Long and keeps it in 1..maximumSide.
     * Example with maximumSide 1024: side 3000 of 4000 gives (3_072_000 + 2_000) / 4_000 = 768,
     * and side 1 of 5000 gives 0, raised to 1.
     */
    private fun proportionalSide(
        side: Int,
        longestSide: Int,
        maximumSide: Int
    ): Int = (
        (side.toLong() * maximumSide + longestSide / 2L) / longestSide
    ).coerceIn(1L, maximumSide.toLong()).toInt()
}
