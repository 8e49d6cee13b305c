package com.alnemex.android.wallet.kns

import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaBech32
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.json.JSONObject
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Locale

private const val ZeroSubnetworkId = "0000000000000000000000000000000000000000"
private const val MaximumEnvelopeBytes = 1_048_576
private const val SignatureHexLength = 128
private const val PrivateKeyHexLength = 64
private const val KeyProofDomain = "ALNEMEX_KNS_KEY_PROOF_V1"
private const val MaximumRawPayloadBytes = 4096
private const val MaximumChainPayloadBytes = 520
private const val MaximumScriptHexCharacters = 16_384
private const val MaximumUtxos = 256
private const val MaximumFeeMultiplier = 100.0
private const val TransactionIdHexLength = 64
private val KaspaSigningHashKey = "TransactionSigningHash".toByteArray(Charsets.UTF_8)
private val ProfileFieldMaximumLengths = mapOf(
    "redirectUrl" to 2_048,
    "avatarUrl" to 2_048,
    "bannerUrl" to 2_048,
    "bio" to 300,
    "x" to 64,
    "website" to 2_048,
    "telegram" to 64,
    "discord" to 128,
    "contactEmail" to 254,
    "github" to 64
)
private val TransactionKeys = setOf("version", "inputs", "outputs", "lockTime", "subnetworkId", "gas", "payload", "mass")
private val InputKeys = setOf("previousOutpoint", "signatureScript", "sequence", "sigOpCount")
private val OutpointKeys = setOf("transactionId", "index")
private val OutputKeys = setOf("amount", "scriptPublicKey")
private val ScriptKeys = setOf("version", "scriptPublicKey")

/**
 * Returns script hex only for addresses already in canonical form: trimmed, lowercase, and
 * re-encoding to the same string. Anything else yields null.
 */
internal fun scriptForAddress(address: String): String? {
    val decoded = KaspaAddress.decode(address) ?: return null
    // Only canonical (trimmed, lowercase, re-encodable) addresses are accepted.
    if (address != address.trim().lowercase(Locale.US) ||
        KaspaBech32.encode(decoded.hrp, decoded.type.version, decoded.payload) != address
    ) {
        return null
    }
    return when (decoded.type) {
        // The leading byte is the push length: 0x20 for a 32-byte payload, 0x21 for a 33-byte
        // payload.
        KaspaAddressType.PubKey -> "20${decoded.payload.toHex()}ac"
        KaspaAddressType.PubKeyEcdsa -> "21${decoded.payload.toHex()}ab"
        KaspaAddressType.ScriptHash -> "aa20${decoded.payload.toHex()}87"
    }
}

// Script push: direct length up to 75, then OP_PUSHDATA1 (0x4c) or OP_PUSHDATA2 (0x4d).
private fun java.io.ByteArrayOutputStream.writePushData(value: ByteArray) {
    when {
        // An empty value is a single 0 byte with no data after it.
        value.isEmpty() -> write(0)
        value.size <= 75 -> write(value.size)
        value.size <= 255 -> { write(0x4c); write(value.size) }
        else -> { write(0x4d); write(value.size and 0xff); write((value.size ushr 8) and 0xff) }
    }
    if (value.isNotEmpty()) {
        write(value)
    }
}

/**
 * The key set must match exactly. Any extra or missing key is a TransactionMismatch.
 */
private fun JSONObject.requireKeys(expected: Set<String>) =
    if (keys().asSequence().toSet() != expected) fail(
        WalletKnsOperationFailure.TransactionMismatch
    ) else Unit

/**
 * Only JSON integers are accepted. Doubles and numeric strings fail, and a missing key makes get()
 * throw.
 */
private fun JSONObject.strictLong(name: String): Long = when (val value = get(name)) {
    is Int -> value.toLong()
    is Long -> value
    else -> fail(WalletKnsOperationFailure.TransactionMismatch)
}

private fun JSONObject.strictString(name: String): String =
    get(name) as? String ?: fail(WalletKnsOperationFailure.TransactionMismatch)

private fun JSONObject.hasExactKeys(vararg expected: String): Boolean =
    keys().asSequence().toSet() == expected.toSet()

/**
 * Unlike the strict readers, a missing or wrongly typed field yields null instead of failing.
 */
private fun JSONObject.strictPayloadString(name: String): String? = opt(name) as? String

private fun JSONObject.strictPayloadLong(name: String): Long? = when (val value = opt(name)) {
    is Int -> value.toLong()
    is Long -> value
    else -> null
}

/**
 * Values above Long.MAX_VALUE would turn negative when converted with toLong(), so they are
 * rejected.
 */
private fun ULong.supportedLong(): ULong =
    if (this > Long.MAX_VALUE.toULong()) fail(
        WalletKnsOperationFailure.TransactionMismatch
    ) else this

/**
 * Same limit as supportedLong, but reported as an input ownership failure.
 */
private fun ULong.supportedInputLong(): ULong =
    if (this > Long.MAX_VALUE.toULong()) fail(
        WalletKnsOperationFailure.InputOwnershipMismatch
    ) else this

/**
 * Overflow fails instead of wrapping to a negative sum.
 */
private fun checkedInputAdd(lhs: Long, rhs: Long): Long = try {
    Math.addExact(lhs, rhs)
} catch (_: ArithmeticException) {
    fail(WalletKnsOperationFailure.InputOwnershipMismatch)
}

private fun checkedAdd(lhs: Long, rhs: Long): Long = try {
    Math.addExact(lhs, rhs)
} catch (_: ArithmeticException) {
    fail(WalletKnsOperationFailure.TransactionMismatch)
}

private fun blake2b256(value: ByteArray): ByteArray {
    val digest = Blake2bDigest(256)
    digest.update(value, 0, value.size)
    return ByteArray(32).also { digest.doFinal(it, 0) }
}

private fun kaspaSigningHash(value: ByteArray): ByteArray {
    // A keyed BLAKE2b with a 32-byte output. Its digests differ from those of the unkeyed
    // blake2b256.
    val digest = Blake2bDigest(KaspaSigningHashKey, 32, null, null)
    digest.update(value, 0, value.size)
    return ByteArray(32).also { digest.doFinal(it, 0) }
}

// BIP-340 Schnorr verification over secp256k1 with an x-only public key.
private fun verifyBip340RawHex(publicKeyHex: String, messageHex: String, signatureHex: String): Boolean =
    runCatching {
        // Only lowercase hex of the exact length is accepted. Uppercase input returns false.
        if (!isLowerHex(publicKeyHex, 64) || !isLowerHex(messageHex, 64) || !isLowerHex(signatureHex, 128)) {
            return@runCatching false
        }
        val curve = CustomNamedCurves.getByName("secp256k1") ?: return@runCatching false
        val xOnly = publicKeyHex.hexBytes()
        // The x-only key is lifted to the point with even y by adding the 0x02 prefix.
        val compressed = byteArrayOf(0x02) + xOnly
        // An x value that is not on the curve throws here, and runCatching turns that into false.
        val publicPoint = curve.curve.decodePoint(compressed).normalize()
        val signature = signatureHex.hexBytes()
        val r = BigInteger(1, signature.copyOfRange(0, 32))
        val s = BigInteger(1, signature.copyOfRange(32, 64))
        // r must be below the field prime and s below the group order.
        if (r >= curve.curve.field.characteristic || s >= curve.n) {
            return@runCatching false
        }
        // The challenge is SHA-256(tag) || SHA-256(tag) || r || x-only key || message, reduced mod
        // n.
        val tagHash = MessageDigest.getInstance("SHA-256").digest("BIP0340/challenge".toByteArray(Charsets.UTF_8))
        val challengeInput = tagHash + tagHash + signature.copyOfRange(0, 32) + xOnly +
            messageHex.hexBytes()
        val challenge = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(challengeInput)).mod(curve.n)
        // Computes R = sG - eP. The signature is valid only if R is finite, has even y, and its x
        // equals r.
        val commitment = curve.g.multiply(s).subtract(publicPoint.multiply(challenge)).normalize()
        !commitment.isInfinity &&
            !commitment.affineYCoord.toBigInteger().testBit(0) &&
            commitment.affineXCoord.toBigInteger() == r
    }.getOrDefault(false)

/**
 * Only ASCII characters are allowed, so the 255-byte limit is also a 255-character limit.
 */
private fun isCanonicalDomainLabel(value: String): Boolean =
    value.isNotEmpty() && value.toByteArray(Charsets.UTF_8).size <= 255 &&
        !value.startsWith('-') && !value.endsWith('-') && value.all { it in '0'..'9' || it in 'a'..'z' || it == '-' }

private fun java.io.ByteArrayOutputStream.writeU16Le(value: Int) {
    write(value and 0xff)
    write((value ushr 8) and 0xff)
}

/**
 * Writes the low 32 bits little-endian, so 1 becomes 01 00 00 00. Higher bits are dropped.
 */
private fun java.io.ByteArrayOutputStream.writeU32Le(value: Long) {
    repeat(4) { index -> write(((value ushr (index * 8)) and 0xff).toInt()) }
}

private fun java.io.ByteArrayOutputStream.writeU64Le(value: Long) {
    repeat(8) { index -> write(((value ushr (index * 8)) and 0xff).toInt()) }
}

private fun String.hexBytes(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()

private fun ByteArray.toHex(): String =
    joinToString(separator = "") { "%02x".format(Locale.US, it.toInt() and 0xff) }

/**
 * Only lowercase hex is accepted, and it must have even length.
 */
private fun isCanonicalHex(value: String, allowEmpty: Boolean): Boolean =
    (allowEmpty || value.isNotEmpty()) && value.length % 2 == 0 && value.all { it in '0'..'9' || it in 'a'..'f' }

private fun isLowerHex(value: String, length: Int): Boolean =
    value.length == length && value.all { it in '0'..'9' || it in 'a'..'f' }

// Rejects unpaired UTF-16 surrogates.
private fun isWellFormedUnicode(value: String): Boolean {
    var index = 0
    while (index < value.length) {
        val current = value[index]
        when {
            Character.isHighSurrogate(current) -> {
                // A high surrogate must be followed directly by a low one. The pair consumes two
                // chars.
                if (index + 1 >= value.length || !Character.isLowSurrogate(value[index + 1])) return false
                index += 2
            }
            Character.isLowSurrogate(current) -> return false
            else -> index++
        }
    }
    return true
}

/**
 * Every exception maps to SignerStateChanged, including a WalletKnsOperationException thrown
 * inside the block.
 */
private inline fun <T> coreSignerStateCall(block: () -> T): T =
    try {
        block()
    } catch (_: Exception) {
        fail(WalletKnsOperationFailure.SignerStateChanged)
    }

private inline fun <T> coreTransactionCall(block: () -> T): T =
    try {
        block()
    } catch (error: WalletKnsOperationException) {
        throw error
    } catch (_: Exception) {
        fail(WalletKnsOperationFailure.TransactionMismatch)
    }

private fun fail(failure: WalletKnsOperationFailure): Nothing =
    throw WalletKnsOperationException(failure)
