/*
 * Stand-in support, not a server: the checks the stand-ins make on what the app signs, written from
 * stubs/alnemex_core/alnemex_core.c (the native core's stand-in): BIP340 Schnorr over the raw
 * message bytes (signRawUtf8Schnorr), keyed BLAKE2b-256 (libsodium's crypto_generichash with a key)
 * and Kaspa's bech32 addresses with their P2PK script public keys.
 */
package com.alnemex.standins

import java.math.BigInteger
import java.security.MessageDigest
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.ec.CustomNamedCurves

object StandInCrypto {
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun unhex(value: String): ByteArray {
        val text = value.trim()
        require(text.length % 2 == 0 && text.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) { "not hex: ${text.take(16)}" }
        return ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** BLAKE2b-256, keyed with [key] (UTF-8) where given, as libsodium's crypto_generichash. */
    fun blake2b(key: String?, data: ByteArray): ByteArray {
        val digest = Blake2bDigest(key?.toByteArray(), 32, null, null)
        digest.update(data, 0, data.size)
        return ByteArray(32).also { digest.doFinal(it, 0) }
    }

    /** BIP340 verification of [signatureHex] over [message] (any length) by the x-only [publicKeyHex]. */
    fun verifySchnorr(publicKeyHex: String, message: ByteArray, signatureHex: String): Boolean = runCatching {
        val x = unhex(publicKeyHex)
        val signature = unhex(signatureHex)
        if (x.size != 32 || signature.size != 64) return false
        val p = curve.curve.decodePoint(byteArrayOf(2) + x).normalize()
        val r = BigInteger(1, signature.copyOfRange(0, 32))
        val s = BigInteger(1, signature.copyOfRange(32, 64))
        if (r >= curve.curve.field.characteristic || s >= curve.n) return false
        val tag = sha256("BIP0340/challenge".toByteArray())
        val e = BigInteger(1, sha256(tag + tag + signature.copyOfRange(0, 32) + x + message)).mod(curve.n)
        val point = curve.g.multiply(s).add(p.multiply(curve.n.subtract(e))).normalize()
        !point.isInfinity && !point.affineYCoord.toBigInteger().testBit(0) && point.affineXCoord.toBigInteger() == r
    }.getOrDefault(false)

    fun verifyRawUtf8Schnorr(publicKeyHex: String, message: String, signatureHex: String): Boolean =
        verifySchnorr(publicKeyHex, message.toByteArray(Charsets.UTF_8), signatureHex)

    private fun polymod(values: List<Int>): Long {
        val generators = longArrayOf(0x98f2bc8e61L, 0x79b76d99e2L, 0xf33e5fb3c4L, 0xae2eabe2a8L, 0x1e4f43e470L)
        var c = 1L
        for (v in values) {
            val top = c ushr 35
            c = ((c and 0x7ffffffffL) shl 5) xor v.toLong()
            for (k in 0 until 5) if ((top shr k) and 1L == 1L) c = c xor generators[k]
        }
        return c
    }

    /** The address of [payload] (version 0: 32-byte x-only key; 1: 33-byte key; 8: script hash). */
    fun encodeAddress(prefix: String, version: Int, payload: ByteArray): String {
        val words = ArrayList<Int>()
        var acc = 0
        var bits = 0
        for (b in byteArrayOf(version.toByte()) + payload) {
            acc = (acc shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) { bits -= 5; words += (acc shr bits) and 31 }
        }
        if (bits > 0) words += (acc shl (5 - bits)) and 31
        val mod = polymod(prefix.map { it.code and 31 } + 0 + words + List(8) { 0 }) xor 1L
        val checksum = (0 until 8).map { ((mod shr (5 * (7 - it))) and 31).toInt() }
        return prefix + ":" + (words + checksum).joinToString("") { CHARSET[it].toString() }
    }

    /** Prefix, version and payload of an address, or null where it is not a valid Kaspa address. */
    fun decodeAddress(address: String): Triple<String, Int, ByteArray>? {
        val text = address.trim().lowercase()
        val prefix = text.substringBefore(':', "")
        val data = text.substringAfter(':', "")
        if (prefix.isEmpty() || data.length < 8 || data.any { it !in CHARSET }) return null
        val words = data.map { CHARSET.indexOf(it) }
        if (polymod(prefix.map { it.code and 31 } + 0 + words) != 1L) return null
        val bytes = ArrayList<Byte>()
        var acc = 0
        var bits = 0
        for (w in words.dropLast(8)) {
            acc = ((acc shl 5) or w) and 0xfff
            bits += 5
            if (bits >= 8) { bits -= 8; bytes += ((acc shr bits) and 0xff).toByte() }
        }
        if (bytes.size < 2) return null
        return Triple(prefix, bytes[0].toInt() and 0xff, bytes.drop(1).toByteArray())
    }

    /** The script public key that pays [address], or null for an invalid address. */
    fun scriptOf(address: String): ByteArray? {
        val (_, version, payload) = decodeAddress(address) ?: return null
        return when {
            version == 0 && payload.size == 32 -> byteArrayOf(0x20) + payload + byteArrayOf(0xac.toByte())
            version == 1 && payload.size == 33 -> byteArrayOf(0x21) + payload + byteArrayOf(0xab.toByte())
            version == 8 && payload.size == 32 -> byteArrayOf(0xaa.toByte(), 0x20) + payload + byteArrayOf(0x87.toByte())
            else -> null
        }
    }

    /** The address that [script] pays, under [prefix], or null for a script of another form. */
    fun addressOf(prefix: String, script: ByteArray): String? = when {
        script.size == 34 && script[0] == 0x20.toByte() && script[33] == 0xac.toByte() -> encodeAddress(prefix, 0, script.copyOfRange(1, 33))
        script.size == 35 && script[0] == 0x21.toByte() && script[34] == 0xab.toByte() -> encodeAddress(prefix, 1, script.copyOfRange(1, 34))
        script.size == 35 && script[0] == 0xaa.toByte() && script[34] == 0x87.toByte() -> encodeAddress(prefix, 8, script.copyOfRange(2, 34))
        else -> null
    }
}
