/*
 * Derives key bytes from input key material with HMAC-SHA256 in the two-step HKDF form. An extract
 * step turns salt and input into a pseudorandom key. An expand step then chains HMAC blocks over
 * the previous block, info and a counter until the requested length is filled. Each intermediate
 * secret is zeroed after use, and provider failures surface as CRYPTOGRAPHIC_FAILURE.
 */
package com.alnemex.android.wallet.programmablebackup

import java.security.GeneralSecurityException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object ProgrammableBackupSiblingHkdfSha256 {
    private const val HashBytes = 32
    private const val MaximumBlocks = 255

    fun derive(
        inputKeyMaterial: ByteArray,
        salt: ByteArray,
        info: ByteArray,
        outputByteCount: Int,
    ): ByteArray {
        // At most 255 blocks of 32 bytes, so 8160 bytes, because the counter is a single byte.
        if (outputByteCount !in 0..(MaximumBlocks * HashBytes)) {
            throw IllegalArgumentException("HKDF output length is outside RFC 5869 bounds")
        }
        if (outputByteCount == 0) return ByteArray(0)

        // An empty salt becomes 32 zero bytes; a non-empty one is copied so that wiping it leaves
        // the caller's array intact.
        val effectiveSalt = if (salt.isEmpty()) ByteArray(HashBytes) else salt.copyOf()
        val pseudorandomKey = try {
            hmac(effectiveSalt, inputKeyMaterial)
        } finally {
            effectiveSalt.fill(0)
        }

        var previousBlock = ByteArray(0)
        val output = ByteArray(outputByteCount)
        var produced = 0
        try {
            // Ceiling division: 40 bytes need (40 + 31) / 32 = 2 blocks, and the second block
            // contributes only 8 bytes.
            for (blockNumber in 1..((outputByteCount + HashBytes - 1) / HashBytes)) {
                val infinitePadBlock = try {
                    Mac.getInstance(Algorithm).run {
                        init(SecretKeySpec(pseudorandomKey, Algorithm))
                        update(previousBlock)
                        update(info)
                        update(blockNumber.toByte())
                        doFinal()
                    }
                } catch (exception: GeneralSecurityException) {
                    // Partly filled output is wiped before the failure is thrown.
                    output.fill(0)
                    siblingFailure(ProgrammableBackupSiblingCodecFailure.CRYPTOGRAPHIC_FAILURE, exception)
                }
                previousBlock.fill(0)
                previousBlock = infinitePadBlock
                val copied = minOf(previousBlock.size, outputByteCount - produced)
                previousBlock.copyInto(output, destinationOffset = produced, endIndex = copied)
                produced += copied
            }
        } finally {
            previousBlock.fill(0)
            pseudorandomKey.fill(0)
        }
        return output
    }

    private fun hmac(key: ByteArray, input: ByteArray): ByteArray {
        // An empty key is replaced by an all-zero block.
        val effectiveKey = if (key.isEmpty()) ByteArray(HmacBlockBytes) else key
        return try {
            Mac.getInstance(Algorithm).run {
                init(SecretKeySpec(effectiveKey, Algorithm))
                doFinal(input)
            }
        } catch (exception: GeneralSecurityException) {
            siblingFailure(ProgrammableBackupSiblingCodecFailure.CRYPTOGRAPHIC_FAILURE, exception)
        } finally {
            // Wipes only the zero key made here, never the caller's array.
            if (effectiveKey !== key) effectiveKey.fill(0)
        }
    }

    private const val Algorithm = "HmacSHA256"
    private const val HmacBlockBytes = 64
}
