/*
 * Derives a 64-byte BIP-39 seed with PBKDF2-HMAC-SHA512 over 2048 iterations, salted with
 * "mnemonic" plus the passphrase, both NFKD-normalized.
 */
package com.alnemex.android.wallet

import java.text.Normalizer
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object Bip39Seed {
    fun mnemonicToSeed(mnemonic: String, passphrase: String = ""): ByteArray {
        // Trimming and lowercasing first make surrounding spaces and letter case irrelevant to the
        // seed.
        val normalized = Normalizer.normalize(mnemonic.trim().lowercase(), Normalizer.Form.NFKD)
        val salt = Normalizer.normalize("mnemonic$passphrase", Normalizer.Form.NFKD).toByteArray(Charsets.UTF_8)
        val spec = PBEKeySpec(normalized.toCharArray(), salt, iterations, keyLengthBits)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).encoded
        } finally {
            // Runs even when key generation throws, wiping the spec's password chars.
            spec.clearPassword()
        }
    }

    private const val iterations = 2048
    private const val keyLengthBits = 512
}
