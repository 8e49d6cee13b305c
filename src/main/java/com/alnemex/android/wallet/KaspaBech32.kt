/*
 * Encodes and decodes Kaspa bech32 addresses of the form "hrp:" followed by characters from
 * charset. The data is a version byte plus the payload, regrouped from 8-bit into 5-bit words and
 * followed by an 8-word checksum. encode pads the regrouping and appends the checksum. decode
 * reverses these steps and returns null on any malformed input instead of throwing. Both use
 * hrpExpand and polymod, so a string produced by encode verifies in decode.
 */
package com.alnemex.android.wallet

import java.util.Locale

object KaspaBech32 {
    private const val charset = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val generator = longArrayOf(
        0x98f2bc8e61L,
        0x79b76d99e2L,
        0xf33e5fb3c4L,
        0xae2eabe2a8L,
        0x1e4f43e470L,
    )

    fun encode(hrp: String, version: Int, data: ByteArray): String {
        require(version in 0..255) { "Version must fit in one byte" }
        val payload = ByteArray(data.size + 1)
        payload[0] = version.toByte()
        data.copyInto(payload, destinationOffset = 1)
        // For example, 33 bytes (264 bits) become 53 words, with the last word padded by one zero
        // bit.
        val fiveBit = convertBits(payload.toListOfUnsignedBytes(), 8, 5, true)
        val checksum = createChecksum(hrp, fiveBit)
        val words = fiveBit + checksum
        return buildString {
            append(hrp)
            append(':')
            words.forEach { word ->
                require(word < 32) { "Invalid 5-bit value" }
                append(charset[word])
            }
        }
    }

    fun decode(address: String): KaspaBech32Decoded? {
        val normalized = address.lowercase(Locale.ROOT)
        val parts = normalized.split(":")
        // Requires exactly one colon.
        if (parts.size != 2) return null
        val hrp = parts[0]
        val dataPart = parts[1]
        val words = dataPart.map { char ->
            val value = charset.indexOf(char)
            // This is a non-local return from decode, because map is inline.
            if (value < 0) return null
            value
        }
        // Fewer than 8 words cannot even hold the checksum.
        if (words.size < 8) return null
        if (!verifyChecksum(hrp, words)) return null

        val payloadWords = words.dropLast(8)
        // The unpadded conversion rejects leftover bits that are nonzero or that form a whole
        // word.
        val payload = convertBitsOrNull(payloadWords, 5, 8, false) ?: return null
        // An empty payload has no version byte.
        if (payload.isEmpty()) return null

        val version = payload.first()
        val body = payload.drop(1).map { it.toByte() }.toByteArray()
        return KaspaBech32Decoded(hrp = hrp, version = version, payload = body)
    }

    // 40-bit BCH checksum over the 5-bit words.
    private fun polymod(values: List<Int>): Long {
        var checksum = 1L
        values.forEach { value ->
            val top = checksum ushr 35
            // Masking to 35 bits before the shift keeps the state within 40 bits.
            checksum = ((checksum and 0x7ffffffffL) shl 5) xor value.toLong()
            generator.indices.forEach { index ->
                if (((top ushr index) and 1L) == 1L) {
                    checksum = checksum xor generator[index]
                }
            }
        }
        return checksum
    }

    private fun hrpExpand(hrp: String): List<Int> {
        val lower = hrp.lowercase(Locale.ROOT)
        return buildList(lower.length + 1) {
            // Only the low 5 bits of each character are used; for example, 'k' (107) gives 11.
            lower.forEach { add(it.code and 31) }
            add(0)
        }
    }

    private fun createChecksum(hrp: String, values: List<Int>): List<Int> {
        // Eight zero words reserve the checksum slots, and XOR with 1 makes verifyChecksum expect
        // exactly 1.
        val expanded = hrpExpand(hrp) + values + List(8) { 0 }
        val mod = polymod(expanded) xor 1L
        // Index 0 takes bits 35–39, so the words come out most significant first.
        return List(8) { index -> ((mod ushr (5 * (7 - index))) and 31L).toInt() }
    }

    private fun verifyChecksum(hrp: String, values: List<Int>): Boolean {
        return polymod(hrpExpand(hrp) + values) == 1L
    }

    private fun convertBits(data: List<Int>, fromBits: Int, toBits: Int, pad: Boolean): List<Int> {
        return convertBitsOrNull(data, fromBits, toBits, pad)
            ?: throw IllegalStateException("Invalid bit conversion input")
    }

    private fun convertBitsOrNull(
        data: List<Int>,
        fromBits: Int,
        toBits: Int,
        pad: Boolean,
    ): List<Int>? {
        var acc = 0
        var bits = 0
        val out = ArrayList<Int>()
        val maxValue = (1 shl toBits) - 1
        data.forEach { value ->
            if ((value ushr fromBits) != 0) return null
            acc = (acc shl fromBits) or value
            bits += fromBits
            while (bits >= toBits) {
                bits -= toBits
                out.add((acc ushr bits) and maxValue)
            }
        }

        if (pad) {
            if (bits > 0) {
                // Pads the leftover bits with zeros on the right.
                out.add((acc shl (toBits - bits)) and maxValue)
            }
        } else {
            // For example, 53 words (265 bits) yield 33 bytes with one leftover zero bit, which is
            // accepted.
            if (bits >= fromBits || ((acc shl (toBits - bits)) and maxValue) != 0) {
                return null
            }
        }
        return out
    }

    private fun ByteArray.toListOfUnsignedBytes(): List<Int> = map { it.toInt() and 0xff }
}
