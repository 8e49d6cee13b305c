/*
 * Computes a private send's encoded size, compute mass, minimum fee and storage mass. quote sums
 * fixed per-input and per-output byte counts with the payload and adds output and signature
 * compute. It then picks a fee basis by policy mode, scales it and adds FeeBufferSompi; bad input
 * or any Long overflow surfaces as WalletPrivateSendFeeComputationException. Storage mass sets the
 * outputs' harmonic terms (a fixed parameter divided by each amount) against the inputs' terms,
 * which callers total with harmonicInputTotal or addHarmonicInput. BigInteger sums and products
 * saturate at 2^64 - 1.
 */
package com.alnemex.android.wallet.send

import java.math.BigInteger
import kotlin.math.ceil

internal object WalletPrivateSendMass {
    const val MaximumCandidateCount = 4_096

    const val MaximumClusterCount = 256

    const val MaximumAddressCount = 256

    /** Added on top of every computed minimum fee. */
    const val FeeBufferSompi = 603L

    const val DustSompi = 10_000L

    const val StandardPaymentScriptBytes = 34L
    const val StandardSignatureScriptBytes = 66L
    const val StandardScriptVersion = 0

    const val StandardSigOpCount = 1L

    const val MaximumStandardStorageMass = 100_000L

    private val storageMassParameter = BigInteger.valueOf(1_000_000_000_000L)
    private val valueSaturationBound = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE)

    fun quote(
        inputCount: Int,
        outputScriptByteCounts: List<Long>,
        payloadByteCount: Long,
        policy: WalletPrivateSendFeePolicy,
    ): WalletPrivateSendFeeQuote {
        // Zero inputs, no outputs, a nonpositive script size or a negative payload are rejected; a
        // payload of 0 bytes is allowed.
        if (inputCount <= 0 || outputScriptByteCounts.isEmpty() ||
            outputScriptByteCounts.any { it <= 0L } || payloadByteCount < 0L
        ) {
            throw WalletPrivateSendFeeComputationException()
        }
        try {
            val encodedInputBytes = Math.multiplyExact(
                inputCount.toLong(),
                encodedInputPayloadBytes(),
            )
            // Each output adds 24 bytes plus its script length, so two 34-byte scripts give 116.
            val encodedOutputBytes = outputScriptByteCounts.fold(0L) { total, script ->
                Math.addExact(total, Math.addExact(24L, script))
            }
            // Example: one input and two 34-byte outputs with no payload give 73 + 130 + 116 + 0 =
            // 319.
            val encodedBytes = listOf(
                73L,
                encodedInputBytes,
                encodedOutputBytes,
                payloadByteCount,
            ).fold(0L, Math::addExact)
            // Each output adds (2 + script) * 10, so a 34-byte script adds 360.
            val outputMass = outputScriptByteCounts.fold(0L) { total, script ->
                val outputCompute = Math.multiplyExact(Math.addExact(2L, script), 10L)
                Math.addExact(total, outputCompute)
            }
            val signatureMass = Math.multiplyExact(
                inputCount.toLong(),
                Math.multiplyExact(StandardSigOpCount, 1_000L),
            )
            // Continuing the example: 319 + 720 + 1000 = 2039.
            val computeMass = listOf(encodedBytes, outputMass, signatureMass)
                .fold(0L, Math::addExact)
            val feeBasis = when (policy.mode) {
                WalletPrivateSendFeeMode.Legacy -> computeMass
                // Toccata takes the larger of compute mass and bytes times byteFactor, then
                // multiplies by the rate; with the default policy the example stays 2039. Legacy
                // ignores both fields.
                WalletPrivateSendFeeMode.Toccata -> Math.multiplyExact(
                    maxOf(computeMass, Math.multiplyExact(encodedBytes, policy.byteFactor)),
                    policy.minStandardFeeSompiPerUnit,
                )
            }
            return WalletPrivateSendFeeQuote(
                encodedBytes = encodedBytes,
                computeMass = computeMass,
                feeBasisUnits = feeBasis,
                minimumFeeSompi = adjustedFee(feeBasis, policy.feeMultiplier),
            )
        } catch (_: ArithmeticException) {
            throw WalletPrivateSendFeeComputationException()
        }
    }

    fun harmonicInputTotal(amounts: Iterable<Long>): BigInteger =
        amounts.fold(BigInteger.ZERO) { total, amount ->
            total.saturatingAdd(harmonicTerm(amount))
        }

    fun addHarmonicInput(total: BigInteger, amount: Long): BigInteger =
        total.saturatingAdd(harmonicTerm(amount))

    fun storageMass(
        inputCount: Int,
        totalInputSompi: Long,
        harmonicInputTotal: BigInteger,
        outputValues: List<Long>,
    ): BigInteger {
        // Empty or nonpositive inputs yield zero mass rather than an error.
        if (inputCount <= 0 || totalInputSompi <= 0L || outputValues.isEmpty()) {
            return BigInteger.ZERO
        }
        if (outputValues.any { it <= 0L }) {
            return BigInteger.ZERO
        }
        val harmonicOutputTotal = outputValues.fold(BigInteger.ZERO) { total, value ->
            total.saturatingAdd(harmonicTerm(value))
        }
        // One output, one input, or two inputs with two outputs use the caller's summed input
        // terms; other shapes use parameter * n * n / total, e.g. 3 inputs totalling 3,000,000
        // give 3,000,000.
        val harmonicInputs = when {
            outputValues.size == 1 || inputCount == 1 ||
                outputValues.size == 2 && inputCount == 2 -> harmonicInputTotal
            else -> storageMassParameter
                .saturatingMultiply(BigInteger.valueOf(inputCount.toLong()))
                .saturatingMultiply(BigInteger.valueOf(inputCount.toLong()))
                .divide(BigInteger.valueOf(totalInputSompi))
        }
        // Inputs outweighing outputs clamp the mass to zero.
        return harmonicOutputTotal.subtract(harmonicInputs).max(BigInteger.ZERO)
    }

    fun isStandardStorageMass(value: BigInteger): Boolean =
        value <= maximumStandardStorageMass

    /**
     * Values within the limit are at most 100,000, so toLong cannot truncate.
     */
    fun standardStorageMassLong(value: BigInteger): Long {
        if (!isStandardStorageMass(value)) {
            throw WalletPrivateSendFeeComputationException()
        }
        return value.toLong()
    }

    private fun adjustedFee(baseFee: Long, multiplier: Double): Long {
        // Example: basis 2039 with multiplier 1.5 gives ceil(3058.5) = 3059, returned as 3662
        // after the buffer.
        val adjusted = ceil(baseFee * multiplier)
        // Rejects NaN or infinite products and negative results.
        if (!adjusted.isFinite() || adjusted < 0.0 || adjusted > Long.MAX_VALUE.toDouble()) {
            throw WalletPrivateSendFeeComputationException()
        }
        val adjustedLong = adjusted.toLong()
        if (adjustedLong > Long.MAX_VALUE - FeeBufferSompi) {
            // Adding the buffer would overflow.
            throw WalletPrivateSendFeeComputationException()
        }
        return adjustedLong + FeeBufferSompi
    }

    private fun encodedInputPayloadBytes(): Long = 130L

    /**
     * A nonpositive amount contributes nothing; 1,000,000 sompi contributes 1,000,000.
     */
    private fun harmonicTerm(amount: Long): BigInteger =
        if (amount <= 0L) BigInteger.ZERO else storageMassParameter.divide(BigInteger.valueOf(amount))

    /**
     * Only the upper end is clamped.
     */
    private fun BigInteger.saturatingAdd(other: BigInteger): BigInteger =
        this.add(other).min(valueSaturationBound)

    private fun BigInteger.saturatingMultiply(other: BigInteger): BigInteger =
        this.multiply(other).min(valueSaturationBound)

    private val maximumStandardStorageMass = BigInteger.valueOf(MaximumStandardStorageMass)
}
