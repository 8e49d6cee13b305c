/*
 * Plans how a chat video is re-encoded so its size stays within a per-minute byte budget, and how
 * far to lower the video bitrate when an encode comes out too large. plan turns duration, size and
 * display height into a ChatVideoCompressionPlan, and transcodes only when the source exceeds the
 * upper per-minute size or is taller than the tier's target height. correctedVideoBitrateForRetry
 * scales the total bitrate by how far one encode overshot. calibratedVideoBitrateForFinalRetry
 * fits a straight line through two oversized attempts, the second at the lower bitrate, and solves
 * it for the size limit. The object keeps no mutable state, so every value travels through
 * parameters and the returned plan.
 */
package com.alnemex.android.ui.wallet

internal object ChatVideoCompressionPlanner {
    /**
     * Budgets are per minute and scaled to the exact duration by bytesForDuration, so 60,000 ms
     * gives 11,534,336 target bytes and 12,582,912 upper bytes.
     */
    const val targetMiBPerMinute = 11L
    const val upperTargetMiBPerMinute = 12L
    const val audioBitrateBitsPerSecond = 128_000
    /**
     * Caps the slack allowed above targetBytes when the source is not over the upper target.
     */
    const val maximumSourceGrowthToleranceBytes = 64L * 1024L
    // Retain headroom for MP4 muxing, container overhead, and encoder variance.
    private const val muxSafetyFactor = 0.97
    // After a real attempt, scale only slightly below the ideal ratio to avoid a repeatable overshoot.
    private const val retryCorrectionSafetyFactor = 0.95
    // Conservative MP4/AAC frame-packing allowance for the second and final attempt.
    private const val finalCalibrationSafetyFactor = 0.90
    /**
     * Floor for a usable video bitrate; planning and retries give up rather than go lower.
     */
    private const val minimumVideoBitrateBitsPerSecond = 192_000

    fun plan(
        durationMillis: Long,
        sourceBytes: Long,
        sourceDisplayHeightPx: Int,
        tier: ChatMediaQualityTier
    ): ChatVideoCompressionPlan? {
        // Rejecting non-positive values also keeps the later divisions by durationMillis away from
        // zero.
        if (durationMillis <= 0L || sourceBytes <= 0L || sourceDisplayHeightPx <= 0) return null
        val targetBytesForBudget = bytesForDuration(durationMillis, targetMiBPerMinute)
        val upperTargetBytes = bytesForDuration(durationMillis, upperTargetMiBPerMinute)
        // The byte-reduction target never exceeds the source size, so a small source is never
        // asked to grow.
        val targetBytes = if (sourceBytes > targetBytesForBudget) {
            targetBytesForBudget
        } else {
            // Already below the target.
            minOf(sourceBytes, targetBytesForBudget)
        }
        val exceedsUpperTarget = sourceBytes > upperTargetBytes
        val needsScaling = sourceDisplayHeightPx > tier.videoTargetHeightPx
        // Allow slight growth from muxing overhead, capped at the tolerance.
        val growthToleranceBytes = minOf(
            maximumSourceGrowthToleranceBytes,
            maxOf(1L, targetBytes / 50L)
        )
        // For a 1,000,000-byte one-minute source the tolerance is min(65,536, 20,000), so the
        // limit is 1,020,000, still never above the upper target.
        val maximumOutputBytes = if (exceedsUpperTarget) {
            upperTargetBytes
        } else {
            minOf(upperTargetBytes, saturatedPlus(targetBytes, growthToleranceBytes))
        }
        // Output never upscales, and the height stays at least 2 even if the tier target is lower.
        val outputHeightPx = minOf(sourceDisplayHeightPx, tier.videoTargetHeightPx).coerceAtLeast(2)
        val shouldTranscode = exceedsUpperTarget || needsScaling
        // Zero bitrates here make both retry methods return null.
        if (!shouldTranscode) {
            return ChatVideoCompressionPlan(
                durationMillis = durationMillis,
                sourceBytes = sourceBytes,
                sourceDisplayHeightPx = sourceDisplayHeightPx,
                outputHeightPx = outputHeightPx,
                videoBitrateBitsPerSecond = 0,
                audioBitrateBitsPerSecond = 0,
                targetBytes = targetBytes,
                upperTargetBytes = upperTargetBytes,
                maximumOutputBytes = maximumOutputBytes,
                shouldTranscode = false
            )
        }
        val absoluteStreamBitrate = muxSafeBitrateForBytes(targetBytesForBudget, durationMillis)
            ?: return null
        // For one minute the budget gives 11,534,336 × 8,000 / 60,000 × 0.97 ≈ 1,491,774 bit/s of
        // total stream; the smaller of this and the source-size bitrate is used.
        val byteReductionBitrate = muxSafeBitrateForBytes(targetBytes, durationMillis)
        val adaptiveStreamBitrate = byteReductionBitrate
            ?.let { minOf(absoluteStreamBitrate, it) }
        // With 1,491,774 total, video gets 1,363,774 after audio; if less than 192,000 would
        // remain, an oversized source gets no plan and a source needing only scaling gets a
        // non-transcoding plan.
        val videoBitrate = when {
            adaptiveStreamBitrate != null &&
                adaptiveStreamBitrate -
                    audioBitrateBitsPerSecond >= minimumVideoBitrateBitsPerSecond ->
                adaptiveStreamBitrate - audioBitrateBitsPerSecond
            exceedsUpperTarget -> return null
            else -> 0
        }
        val audioBitrate = if (videoBitrate > 0) audioBitrateBitsPerSecond else 0
        return ChatVideoCompressionPlan(
            durationMillis = durationMillis,
            sourceBytes = sourceBytes,
            sourceDisplayHeightPx = sourceDisplayHeightPx,
            outputHeightPx = outputHeightPx,
            videoBitrateBitsPerSecond = videoBitrate,
            audioBitrateBitsPerSecond = audioBitrate,
            targetBytes = targetBytes,
            upperTargetBytes = upperTargetBytes,
            maximumOutputBytes = maximumOutputBytes,
            shouldTranscode = videoBitrate > 0
        )
    }

    fun correctedVideoBitrateForRetry(
        plan: ChatVideoCompressionPlan,
        rejectedOutputBytes: Long
    ): Int? {
        // Null when there is nothing to correct or the rejected output already fits
        // maximumOutputBytes.
        if (!plan.shouldTranscode || rejectedOutputBytes <= plan.maximumOutputBytes) return null
        val currentTotalBitrate = plan.videoBitrateBitsPerSecond.toLong() +
            plan.audioBitrateBitsPerSecond
        if (currentTotalBitrate <= 0L || plan.targetBytes <= 0L) return null
        // Scales the total bitrate by targetBytes / rejectedOutputBytes and 0.95, then takes audio
        // back out; 1,491,774 total with a 12,800,000-byte output against 11,534,336 target leaves
        // about 1,149,000 for video.
        val estimatedCorrectedTotal = (currentTotalBitrate.toDouble() *
            (plan.targetBytes.toDouble() / rejectedOutputBytes.toDouble()) *
            retryCorrectionSafetyFactor).toLong()
        val correctedVideoBitrate = estimatedCorrectedTotal -
            plan.audioBitrateBitsPerSecond
        val canImproveOnCurrentPlan = plan.videoBitrateBitsPerSecond > 1L
        if (correctedVideoBitrate < minimumVideoBitrateBitsPerSecond ||
            !canImproveOnCurrentPlan
        ) {
            return null
        }
        // Staying at least 1 bit/s below the current video bitrate means a retry never repeats the
        // same setting.
        return minOf(
            correctedVideoBitrate,
            plan.videoBitrateBitsPerSecond - 1L
        )
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
    }

    fun calibratedVideoBitrateForFinalRetry(
        plan: ChatVideoCompressionPlan,
        firstVideoBitrateBitsPerSecond: Int,
        firstOutputBytes: Long,
        secondVideoBitrateBitsPerSecond: Int,
        secondOutputBytes: Long
    ): Int? {
        // Both attempts must overshoot, and the second must use a lower bitrate above the floor
        // and give a smaller output, so the slope is defined and positive.
        if (
            !plan.shouldTranscode ||
            firstOutputBytes <= plan.maximumOutputBytes ||
            secondOutputBytes <= plan.maximumOutputBytes ||
            firstVideoBitrateBitsPerSecond <= secondVideoBitrateBitsPerSecond ||
            secondVideoBitrateBitsPerSecond <= minimumVideoBitrateBitsPerSecond ||
            firstOutputBytes <= secondOutputBytes
        ) {
            return null
        }
        val slope = (firstOutputBytes - secondOutputBytes).toDouble() /
            (firstVideoBitrateBitsPerSecond - secondVideoBitrateBitsPerSecond).toDouble()
        if (!slope.isFinite() || slope <= 0.0) return null
        val constant = secondOutputBytes.toDouble() -
            secondVideoBitrateBitsPerSecond.toDouble() * slope
        // The constant is the predicted size at zero video bitrate; if it alone reaches the limit,
        // no bitrate fits.
        if (!constant.isFinite() || constant < 0.0 ||
            constant >= plan.maximumOutputBytes.toDouble()
        ) return null
        // Attempts of 1,400,000 → 13,000,000 bytes and 1,200,000 → 12,800,000 bytes give slope 1
        // and constant 11,600,000; with a 12,582,912 limit this yields 982,912 × 0.90 ≈ 884,620
        // bit/s.
        val predictedVideoBitrate = (
            (plan.maximumOutputBytes.toDouble() - constant) / slope
        ) * finalCalibrationSafetyFactor
        if (!predictedVideoBitrate.isFinite() || predictedVideoBitrate <= 0.0) return null
        val boundedVideoBitrate = predictedVideoBitrate.toLong()
            .coerceAtLeast(minimumVideoBitrateBitsPerSecond.toLong())
        if (
            boundedVideoBitrate >= secondVideoBitrateBitsPerSecond ||
            boundedVideoBitrate > Int.MAX_VALUE.toLong()
        ) return null
        // Raising the prediction to the 192,000 floor can push the predicted size back over the
        // limit, so it is checked again.
        val predictedOutputBytes = constant + slope * boundedVideoBitrate.toDouble()
        return if (predictedOutputBytes.isFinite() &&
            predictedOutputBytes > 0.0 &&
            predictedOutputBytes <= plan.maximumOutputBytes.toDouble()
        ) {
            boundedVideoBitrate.toInt()
        } else {
            null
        }
    }

    /**
     * Converts bytes spread over the duration into bit/s (bytes × 8,000 / ms), keeps 97 % and caps
     * at Int.MAX_VALUE.
     */
    private fun muxSafeBitrateForBytes(
        bytes: Long,
        durationMillis: Long
    ): Int? {
        val rawBitrate = bytes * 8_000.0 / durationMillis * muxSafetyFactor
        if (!rawBitrate.isFinite() || rawBitrate < 1.0) return null
        return rawBitrate
            .coerceAtMost(Int.MAX_VALUE.toDouble())
            .toInt()
    }

    /**
     * Whole minutes and the remainder are handled apart to keep integer math exact; 90,000 ms at
     * 11 MiB gives 11,534,336 + 30,000 × 11,534,336 / 60,000 = 17,301,504 bytes.
     */
    private fun bytesForDuration(
        durationMillis: Long,
        mebibytesPerMinute: Long
    ): Long {
        val safeDurationMillis = durationMillis.coerceAtLeast(1L)
        val safeMebibytesPerMinute = mebibytesPerMinute.coerceAtLeast(1L)
        val maximumBytesPerMinute =
            saturatedMultiply(
                saturatedMultiply(safeMebibytesPerMinute, 1_024L),
                1_024L
            )
        val fullMinutes = safeDurationMillis / 60_000L
        val remainderMillis = safeDurationMillis % 60_000L
        return saturatedPlus(
            saturatedMultiply(fullMinutes, maximumBytesPerMinute),
            saturatedMultiply(remainderMillis, maximumBytesPerMinute) / 60_000L
        ).coerceAtLeast(1L)
    }

    /**
     * Clamps to Long.MAX_VALUE instead of wrapping; every caller here passes a non-negative left
     * and a positive right.
     */
    private fun saturatedMultiply(left: Long, right: Long): Long =
        if (left > Long.MAX_VALUE / right) Long.MAX_VALUE else left * right

    /**
     * Clamps sums the same way; callers pass non-negative addends.
     */
    private fun saturatedPlus(left: Long, right: Long): Long =
        if (left > Long.MAX_VALUE - right) Long.MAX_VALUE else left + right
}
