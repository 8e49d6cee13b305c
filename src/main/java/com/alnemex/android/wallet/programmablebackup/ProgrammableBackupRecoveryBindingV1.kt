/*
 * Builds SHA-256 digests that bind recovery data to a validated inactivity lifecycle state, and
 * reads a compiler manifest digest from canonical JSON. Each state digest calls validate, writes a
 * domain prefix and fixed-width binary fields into a byte stream, then hashes it to lowercase hex.
 * stateSha256 length-tags keys and numbers, while beneficiaryCommitment writes bare keys with
 * two-byte shares.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.inactivity.InactivityLifecycleDecodedState
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Computes the v1 SHA-256 recovery bindings over a decoded inactivity lifecycle state.
 */
object ProgrammableBackupRecoveryBindingV1 {
    /**
     * The domain strings, trailing newline included, open each hashed stream so the two digests'
     * inputs stay apart.
     */
    private const val BeneficiaryDomain = "ALNEMEX_INACTIVITY_RECOVERY_BENEFICIARIES_V1\n"
    private const val StateDomain = "ALNEMEX_INACTIVITY_RECOVERY_STATE_V1\n"
    /**
     * Exactly 64 lowercase hex digits, that is 32 bytes; uppercase is rejected.
     */
    private val lowerHex256 = Regex("^[0-9a-f]{64}$")

    fun compilerManifestSha256(manifestCanonicalJson: ByteArray): String {
        val digest = JSONObject(String(manifestCanonicalJson, StandardCharsets.UTF_8))
            .optString("compilerManifestSha256", "")
        // A missing field becomes the empty default and fails here with IllegalArgumentException,
        // as does any non-hex value.
        require(lowerHex256.matches(digest))
        return digest
    }

    fun stateSha256(value: InactivityLifecycleDecodedState): String {
        value.validate()
        val stream = ByteArrayOutputStream(256)
        stream.write(StateDomain.toByteArray(StandardCharsets.UTF_8))
        appendPublicKey(stream, value.state.ownerPublicKeyHex, tagged = true)
        // All keys come first, then all shares in the same beneficiary order, so reordering
        // beneficiaries changes the digest.
        for (beneficiary in value.beneficiaries) {
            appendPublicKey(stream, beneficiary.publicKeyHex, tagged = true)
        }
        for (beneficiary in value.beneficiaries) {
            appendLong(stream, beneficiary.bps)
        }
        listOf(
            value.state.inactivityDelayDaa,
            value.state.heartbeatCounter,
            value.state.minerFee,
            value.state.maxExecutorBounty,
        ).forEach { appendLong(stream, it) }
        return sha256Hex(stream.toByteArray())
    }

    fun beneficiaryCommitment(value: InactivityLifecycleDecodedState): String {
        value.validate()
        val stream = ByteArrayOutputStream(160)
        stream.write(BeneficiaryDomain.toByteArray(StandardCharsets.UTF_8))
        value.beneficiaries.forEach { beneficiary ->
            appendPublicKey(stream, beneficiary.publicKeyHex, tagged = false)
            // Shares must fit 16 bits; for example 10000 is 0x2710 and is written as bytes 0x10
            // then 0x27.
            require(beneficiary.bps in 0L until 65_536L)
            // bps as little-endian 16-bit value
            stream.write((beneficiary.bps and 0xFF).toInt())
            stream.write(((beneficiary.bps ushr 8) and 0xFF).toInt())
        }
        return sha256Hex(stream.toByteArray())
    }

    private fun appendPublicKey(output: ByteArrayOutputStream, value: String, tagged: Boolean) {
        require(lowerHex256.matches(value))
        // A length byte of 32 precedes the key only in the tagged form.
        if (tagged) output.write(32)
        for (pair in value.chunked(2)) output.write(pair.toInt(16))
    }

    // Length tag 8 followed by the value as little-endian 64-bit
    private fun appendLong(output: ByteArrayOutputStream, value: Long) {
        // Negative values are rejected; 1 is written as 08 01 00 00 00 00 00 00 00.
        require(value >= 0)
        output.write(8)
        repeat(8) { shift -> output.write(((value ushr (shift * 8)) and 0xFF).toInt()) }
    }

    private fun sha256Hex(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(value).programmableBackupLowerHex()
}
