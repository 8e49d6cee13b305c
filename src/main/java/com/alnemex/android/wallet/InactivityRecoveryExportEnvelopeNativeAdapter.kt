/*
 * Guards three native recovery-export operations with a feature-flag check and strict validation
 * on both sides of each native call. Each public method checks the configuration and then
 * validates its input: size, JSON nesting and characters, parsing, absence of key-like fields or
 * values, and the passphrase where one is used. It then calls one of the injected functions and
 * checks the returned string against a fixed schema before returning it unchanged. Byte lengths
 * link the two sides: the clear export's UTF-8 size must equal canonicalByteLength or
 * plaintext_byte_length. A failed check throws IllegalArgumentException, or IllegalStateException
 * for the flags.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Wraps the native inactivity-recovery export calls and checks every input before it reaches the
 * native side and every result before it is returned. The function parameters default to
 * NativeAlneMexCore and can be replaced.
 */
class InactivityRecoveryExportEnvelopeNativeAdapter(
    private val clearPreflighter: (ByteArray) -> String =
        NativeAlneMexCore::preflightInactivityRecoveryExportV2,
    private val encryptor: (ByteArray, ByteArray) -> String =
        NativeAlneMexCore::encryptInactivityRecoveryExportV2,
    private val encryptedPreflighter: (ByteArray, ByteArray) -> String =
        NativeAlneMexCore::preflightInactivityRecoveryExportEncryptedV1
) {
    /**
     * Returns the native response only if its canonicalByteLength equals the UTF-8 byte count of
     * the export. For example, a 1,200-byte export needs canonicalByteLength 1200.
     */
    fun preflightV2(
        exportJson: String,
        configuration: WalletV2FeatureConfiguration
    ): String {
        // Runs first, so a disabled configuration throws IllegalStateException before any parsing
        // or native call.
        configuration.requireEnabled()
        val clearBytes = validateClearExport(exportJson)
        val response = clearPreflighter(clearBytes)
        // The response is validated after the native call and returned as the same string, not
        // re-serialized.
        validatePreflightResponse(response, expectedCanonicalByteLength = clearBytes.size)
        return response
    }

    fun encryptV2(
        exportJson: String,
        passphraseUtf8: ByteArray,
        configuration: WalletV2FeatureConfiguration
    ): String {
        configuration.requireEnabled()
        val clearBytes = validateClearExport(exportJson)
        validatePassphrase(passphraseUtf8)
        val envelope = encryptor(clearBytes, passphraseUtf8)
        // validateEncryptedEnvelope returns plaintext_byte_length. A 1,200-byte export therefore
        // needs an envelope declaring 1200, with a ciphertext that decodes to 1,216 bytes.
        require(validateEncryptedEnvelope(envelope) == clearBytes.size)
        return envelope
    }

    /**
     * exportJson here is an encrypted envelope, not a clear export. Its declared
     * plaintext_byte_length becomes the canonicalByteLength the native response must report.
     */
    fun openAndPreflightEncryptedV1(
        exportJson: String,
        passphraseUtf8: ByteArray,
        configuration: WalletV2FeatureConfiguration
    ): String {
        configuration.requireEnabled()
        val envelopeBytes = exportJson.toByteArray(Charsets.UTF_8)
        require(envelopeBytes.size in 1 until MAX_ENCRYPTED_BYTES + 1)
        // The envelope is checked before the passphrase, so a malformed envelope fails whatever
        // passphrase is given.
        val encryptedByteLength = validateEncryptedEnvelope(exportJson)
        validatePassphrase(passphraseUtf8)
        // The native side receives the exact UTF-8 bytes that were measured and validated.
        val response = encryptedPreflighter(envelopeBytes, passphraseUtf8)
        validatePreflightResponse(response, expectedCanonicalByteLength = encryptedByteLength)
        return response
    }

    /**
     * Passes only when foundation, contract execution and the inactivity vault are all enabled and
     * mainnet transactions are disabled. Any other combination makes check throw
     * IllegalStateException.
     */
    private fun WalletV2FeatureConfiguration.requireEnabled() {
        check(
            foundationEnabled &&
                toccataContractExecutionEnabled &&
                inactivityVaultEnabled &&
                !mainnetTransactionsEnabled
        )
    }

    private fun validateClearExport(exportJson: String): ByteArray {
        val bytes = exportJson.toByteArray(Charsets.UTF_8)
        // "1 until MAX + 1" is an inclusive 1..65,536 range, so an empty export is rejected.
        require(bytes.size in 1 until MAX_CLEAR_BYTES + 1)
        val root = parseObject(exportJson, "Invalid inactivity recovery export V2")
        // Scans the whole parsed tree, keys and string values, at any depth up to MAX_JSON_DEPTH.
        require(!root.containsForbiddenRecoveryMaterial())
        return bytes
    }

    private fun validatePassphrase(value: ByteArray) {
        // Length is counted in bytes, not characters. Twelve ASCII characters pass, and so do four
        // three-byte characters (12 bytes).
        require(value.size in MIN_PASSPHRASE_BYTES until MAX_PASSPHRASE_BYTES + 1)
        require(value.isStrictUtf8())
    }

    // Rejects overlong encodings, surrogates and code points above U+10FFFF.
    private fun ByteArray.isStrictUtf8(): Boolean {
        // The local helpers read relative to the current lead byte. The mask maps Kotlin's signed
        // bytes to 0..255.
        var index = 0
        fun ByteArray.unsigned(offset: Int): Int = this[index + offset].toInt() and 0xff
        // Checks bounds before reading, so a truncated sequence returns false instead of throwing.
        fun ByteArray.continuation(offset: Int): Boolean =
            index + offset < size && unsigned(offset) in 0x80..0xbf
        while (index < size) {
            val first = unsigned(0)
            when (first) {
                in 0x00..0x7f -> index += 1
                in 0xc2..0xdf -> {
                    // The two-byte range starts at 0xC2. Overlong leads 0xC0 and 0xC1 fall through
                    // to the else branch.
                    if (!continuation(1)) return false
                    index += 2
                }
                0xe0 -> {
                    // The size guard is explicit because unsigned(1) reads without bounds
                    // checking. Second bytes below 0xA0 would be overlong three-byte forms.
                    if (index + 2 >= size || unsigned(1) !in 0xa0..0xbf || !continuation(2)) {
                        return false
                    }
                    index += 3
                }
                in 0xe1..0xec, in 0xee..0xef -> {
                    if (!continuation(1) || !continuation(2)) return false
                    index += 3
                }
                0xed -> {
                    // Limiting the second byte to 0x80..0x9F excludes the encoded surrogates
                    // U+D800..U+DFFF.
                    if (index + 2 >= size || unsigned(1) !in 0x80..0x9f || !continuation(2)) {
                        return false
                    }
                    index += 3
                }
                0xf0 -> {
                    // A second byte from 0x90 upward excludes overlong four-byte forms.
                    if (
                        index + 3 >= size || unsigned(1) !in 0x90..0xbf ||
                        !continuation(2) || !continuation(3)
                    ) {
                        return false
                    }
                    index += 4
                }
                in 0xf1..0xf3 -> {
                    if (!continuation(1) || !continuation(2) || !continuation(3)) return false
                    index += 4
                }
                0xf4 -> {
                    // A second byte up to 0x8F caps the sequence at U+10FFFF. Leads 0xF5..0xFF and
                    // stray continuation bytes reach the else branch.
                    if (
                        index + 3 >= size || unsigned(1) !in 0x80..0x8f ||
                        !continuation(2) || !continuation(3)
                    ) {
                        return false
                    }
                    index += 4
                }
                else -> return false
            }
        }
        return true
    }

    /**
     * The key set must match exactly, with nothing missing or extra. Verification flags and
     * keyless must be true, while chainBindingVerified, submissionReady and mainnetAllowed must be
     * false. A null expected length would skip the cross-check, but both callers pass a value.
     */
    private fun validatePreflightResponse(
        response: String,
        expectedCanonicalByteLength: Int?
    ) {
        require(response.toByteArray(Charsets.UTF_8).size in 1 until MAX_RESPONSE_BYTES + 1)
        val root = parseObject(response, "Invalid inactivity recovery preflight V2")
        require(root.keys().asSequence().toSet() == RESPONSE_KEYS)
        require(root.requireInteger("schemaVersion") == 2L)
        require(root.requireString("type") == PREFLIGHT_TYPE_V2)
        require(root.requireBoolean("authorizationVerified"))
        require(root.requireBoolean("packageDigestVerified"))
        require(root.requireBoolean("scriptCommitmentsVerified"))
        require(root.requireBoolean("nativePackageAttested"))
        require(!root.requireBoolean("chainBindingVerified"))
        require(!root.requireBoolean("submissionReady"))
        require(root.requireBoolean("keyless"))
        require(!root.requireBoolean("mainnetAllowed"))
        require(root.requireString("network") in NETWORKS)
        // A 32-byte value must be exactly 64 lowercase hex characters; uppercase is rejected.
        root.requireLowerHex("planId", byteCount = 32)
        require(root.requireInteger("sequence") > 0L)
        root.requireLowerHex("transactionId", byteCount = 32)
        require(root.requireInteger("readyDaaScore") > 0L)
        root.requireLowerHex("contractCovenantId", byteCount = 32)
        root.requireLowerHex("packageSha256", byteCount = 32)
        root.requireLowerHex("payloadSha256", byteCount = 32)
        // The inclusive range is 1..32,768.
        require(root.requireInteger("packageByteLength") in 1..MAX_PACKAGE_BYTES.toLong())
        val canonicalByteLength = root.requireInteger("canonicalByteLength")
        require(canonicalByteLength in 1..MAX_CLEAR_BYTES.toLong())
        expectedCanonicalByteLength?.let { require(canonicalByteLength == it.toLong()) }
        // The response is scanned for recovery material just like the input.
        require(!root.containsForbiddenRecoveryMaterial())
    }

    /**
     * Only a real JSON boolean passes. The string "true" is stored as a String and fails the type
     * check.
     */
    private fun JSONObject.requireBoolean(field: String): Boolean {
        require(has(field))
        val value = get(field)
        require(value is Boolean)
        return value
    }

    /**
     * The toInt at the end cannot overflow, because plaintext_byte_length is already bounded to
     * 65,536.
     */
    private fun validateEncryptedEnvelope(value: String): Int {
        val envelopeBytes = value.toByteArray(Charsets.UTF_8)
        require(envelopeBytes.size in 1 until MAX_ENCRYPTED_BYTES + 1)
        val root = parseObject(value, "Invalid encrypted inactivity recovery export")
        require(root.keys().asSequence().toSet() == ENCRYPTED_KEYS)
        require(root.requireInteger("schema_version") == 1L)
        require(root.requireString("type") == ENCRYPTED_TYPE_V1)
        require(root.requireString("content_type") == CLEAR_TYPE_V2)
        require(root.requireString("aead") == AEAD_V1)
        val kdf = root.requireObject("kdf")
        require(kdf.keys().asSequence().toSet() == KDF_KEYS)
        require(kdf.requireString("algorithm") == KDF_V1)
        // 64 × 1024 = 65,536, matching the literal in the canonical string. Any other memory,
        // iteration or parallelism value is rejected.
        require(kdf.requireInteger("memory_kib") == 64L * 1024L)
        require(kdf.requireInteger("iterations") == 3L)
        require(kdf.requireInteger("parallelism") == 1L)
        val salt = kdf.requireString("salt_base64url")
        // With maximumBytes 16, the length limit is (64 + 2) / 3 = 22 characters, exactly the
        // unpadded length of 16 bytes. The nonce's 24 bytes give 32 characters.
        require(decodeBase64Url(salt, maximumBytes = 16).size == 16)
        val nonce = root.requireString("nonce_base64url")
        require(decodeBase64Url(nonce, maximumBytes = 24).size == 24)
        val plaintextByteLength = root.requireInteger("plaintext_byte_length")
        require(plaintextByteLength in 1..MAX_CLEAR_BYTES.toLong())
        val ciphertext = root.requireString("ciphertext_base64url")
        // The ciphertext must decode to exactly 16 bytes more than the declared plaintext. For
        // example, 1200 requires 1,216 decoded bytes.
        require(
            decodeBase64Url(ciphertext, maximumBytes = MAX_CLEAR_BYTES + 16).size.toLong() ==
                plaintextByteLength + 16L
        )
        // The envelope must be byte-identical to its canonical serialization.
        require(value == canonicalEncryptedEnvelope(salt, nonce, plaintextByteLength, ciphertext))
        return plaintextByteLength.toInt()
    }

    /**
     * Keys are in alphabetical order at both levels with no whitespace. Comparing against this
     * string rejects reordered keys, added spaces, escapes, or numbers written differently, such
     * as 1200.0. The Base64url values are inserted raw because their alphabet has already been
     * checked and contains no quote or backslash.
     */
    private fun canonicalEncryptedEnvelope(
        salt: String,
        nonce: String,
        plaintextByteLength: Long,
        ciphertext: String
    ): String = buildString {
        append("{\"aead\":\"").append(AEAD_V1)
        append("\",\"ciphertext_base64url\":\"").append(ciphertext)
        append("\",\"content_type\":\"").append(CLEAR_TYPE_V2)
        append("\",\"kdf\":{\"algorithm\":\"").append(KDF_V1)
        append("\",\"iterations\":3,\"memory_kib\":65536,\"parallelism\":1,\"salt_base64url\":\"")
        append(salt)
        append("\"},\"nonce_base64url\":\"").append(nonce)
        append("\",\"plaintext_byte_length\":").append(plaintextByteLength)
        append(",\"schema_version\":1,\"type\":\"").append(ENCRYPTED_TYPE_V1).append("\"}")
    }

    /**
     * Accepts only unpadded URL-safe Base64. (maximumBytes × 4 + 2) / 3 is the unpadded length for
     * that many bytes. A length of 4n + 1 can never be produced by an encoder.
     */
    private fun decodeBase64Url(value: String, maximumBytes: Int): ByteArray {
        require(value.isNotEmpty() && !value.contains('='))
        require(
            value.all { character ->
                character in 'A'..'Z' || character in 'a'..'z' || character in '0'..'9' ||
                    character == '-' || character == '_'
            }
        )
        require(value.length <= (maximumBytes * 4 + 2) / 3)
        require(value.length % 4 != 1)
        val decoded = try {
            Base64.getUrlDecoder().decode(value)
        } catch (error: IllegalArgumentException) {
            // Keeps the exception type callers already see from require failures and adds a
            // message.
            throw IllegalArgumentException("Invalid Base64url", error)
        }
        require(decoded.size <= maximumBytes)
        // Re-encoding rejects nonzero leftover bits. For example, "AB" decodes to one zero byte
        // but re-encodes as "AA".
        require(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value)
        return decoded
    }

    /**
     * The prescan runs first, so deep or oddly written input never reaches JSONObject. A failed
     * prescan throws IllegalArgumentException directly. Only JSONException is rewrapped with the
     * given message.
     */
    private fun parseObject(value: String, message: String): JSONObject {
        try {
            require(value.hasBoundedJsonNesting())
            return JSONObject(value)
        } catch (error: JSONException) {
            throw IllegalArgumentException(message, error)
        }
    }

    private fun JSONObject.requireObject(field: String): JSONObject {
        require(has(field))
        val value = get(field)
        require(value is JSONObject)
        return value
    }

    /**
     * Accepts only values org.json stored as Int or Long, and only when non-negative. A Double
     * such as 2.0 or a numeric string is rejected.
     */
    private fun JSONObject.requireInteger(field: String): Long {
        require(has(field))
        return when (val value = get(field)) {
            is Int -> value.toLong().also { require(it >= 0L) }
            is Long -> value.also { require(it >= 0L) }
            else -> throw IllegalArgumentException("$field must be an unsigned integer")
        }
    }

    /**
     * JSONObject.NULL is not a String, so JSON null fails here, as does "".
     */
    private fun JSONObject.requireString(field: String): String {
        require(has(field))
        return get(field).let { value ->
            require(value is String && value.isNotEmpty())
            value
        }
    }

    private fun JSONObject.requireLowerHex(field: String, byteCount: Int) {
        val value = requireString(field)
        require(value.length == byteCount * 2)
        require(value.all { character -> character in '0'..'9' || character in 'a'..'f' })
    }

    // Bounds nesting depth and rejects characters the lenient org.json parser would otherwise accept.
    private fun String.hasBoundedJsonNesting(): Boolean {
        // Counts brackets only outside strings. escaped makes \" stay inside the string. For
        // example, {"a":[1]} reaches depth 2, while 33 nested arrays fail.
        var depth = 0
        var inString = false
        var escaped = false
        for (character in this) {
            when {
                inString -> when {
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> inString = false
                }
                character == '"' -> inString = true
                // These characters are only rejected outside strings, where strict JSON never uses
                // them.
                character == '\'' || character == '/' || character == '#' ||
                    character == '=' || character == ';' -> return false
                character == '{' || character == '[' -> {
                    depth += 1
                    if (depth > MAX_JSON_DEPTH) return false
                }
                character == '}' || character == ']' -> {
                    depth -= 1
                    if (depth < 0) return false
                }
            }
        }
        // Input must be balanced and must not end inside a string or after a backslash.
        return depth == 0 && !inString && !escaped
    }

    /**
     * Recursion deeper than MAX_JSON_DEPTH is treated as forbidden rather than skipped. Keys are
     * normalized and then substring-matched, so "wallet_Seed_Hint" becomes "walletseedhint",
     * contains "seed" and fails. Any key normalizing to recoverypackagebytesbase64url has its
     * value skipped, including spellings like recovery_package_bytes_base64url.
     */
    private fun Any?.containsForbiddenRecoveryMaterial(depth: Int = 0): Boolean {
        if (depth > MAX_JSON_DEPTH) return true
        return when (this) {
            is JSONObject -> keys().asSequence().any { key ->
                val normalized = key.normalizeKey()
                // The encoded recovery package itself is skipped entirely.
                if (normalized == "recoverypackagebytesbase64url") {
                    false
                } else {
                    FORBIDDEN_KEYS.any(normalized::contains) ||
                        get(key).containsForbiddenRecoveryMaterial(depth + 1)
                }
            }
            is JSONArray -> (0 until length()).any { index ->
                get(index).containsForbiddenRecoveryMaterial(depth + 1)
            }
            is String -> isObviousKeyMaterial(this)
            else -> false
        }
    }

    /**
     * The prefix test is case-insensitive after trimming, so "XPUB..." matches. The word test uses
     * the original case. Exactly 12, 15, 18, 21 or 24 all-lowercase ASCII words are flagged, while
     * any capital letter clears the test.
     */
    private fun isObviousKeyMaterial(value: String): Boolean {
        val trimmed = value.trim()
        val normalized = trimmed.lowercase(Locale.ROOT)
        if (FORBIDDEN_VALUE_PREFIXES.any(normalized::startsWith)) return true
        val words = trimmed.split(WHITESPACE_REGEX)
        return words.size in MNEMONIC_WORD_COUNTS && words.all { it.matches(MNEMONIC_WORD_REGEX) }
    }

    /**
     * Char.isLetterOrDigit also keeps non-ASCII letters and digits, which then take part in the
     * substring match.
     */
    private fun String.normalizeKey(): String = lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)

    private companion object {
        const val PREFLIGHT_TYPE_V2 = "alnemex_inactivity_recovery_export_preflight_v2"
        const val CLEAR_TYPE_V2 = "alnemex_inactivity_recovery_export_v2"
        const val ENCRYPTED_TYPE_V1 = "alnemex_inactivity_recovery_export_encrypted_v1"
        const val AEAD_V1 = "xchacha20poly1305-v1"
        const val KDF_V1 = "argon2id-v1"
        const val MIN_PASSPHRASE_BYTES = 12
        const val MAX_PASSPHRASE_BYTES = 1024
        const val MAX_CLEAR_BYTES = 64 * 1024
        // This is 98,304 bytes. With the inclusive "1 until MAX + 1" ranges, each limit itself is
        // allowed.
        const val MAX_ENCRYPTED_BYTES = 96 * 1024
        const val MAX_PACKAGE_BYTES = 32 * 1024
        const val MAX_RESPONSE_BYTES = 4 * 1024
        const val MAX_JSON_DEPTH = 32

        // Exactly these 20 keys must appear in a preflight response.
        private val RESPONSE_KEYS = setOf(
            "schemaVersion",
            "type",
            "authorizationVerified",
            "packageDigestVerified",
            "scriptCommitmentsVerified",
            "nativePackageAttested",
            "chainBindingVerified",
            "submissionReady",
            "keyless",
            "mainnetAllowed",
            "network",
            "planId",
            "sequence",
            "transactionId",
            "readyDaaScore",
            "contractCovenantId",
            "packageSha256",
            "payloadSha256",
            "packageByteLength",
            "canonicalByteLength"
        )
        // These are the same eight top-level keys the canonical envelope writes.
        private val ENCRYPTED_KEYS = setOf(
            "aead",
            "ciphertext_base64url",
            "content_type",
            "kdf",
            "nonce_base64url",
            "plaintext_byte_length",
            "schema_version",
            "type"
        )
        private val KDF_KEYS = setOf(
            "algorithm",
            "iterations",
            "memory_kib",
            "parallelism",
            "salt_base64url"
        )
        private val NETWORKS = setOf("devnet", "testnet")
        // Entries are already in normalized form because they are matched as substrings of
        // normalized keys. An entry containing "_" or uppercase would never match.
        private val FORBIDDEN_KEYS = setOf(
            "privatekey",
            "secretkey",
            "signingkey",
            "masterkey",
            "seed",
            "mnemonic",
            "recoveryphrase",
            "passphrase",
            "entropy",
            "xprv",
            "xpub",
            "extendedprivatekey",
            "extendedpublickey",
            "keymaterial",
            "keystore",
            "rawtransaction",
            "transactionhex",
            "transactionbytes",
            "walletrootid",
            "contactid",
            "pushtoken",
            "signerhandle"
        )
        private val FORBIDDEN_VALUE_PREFIXES = setOf("xprv", "xpub", "tprv", "tpub")
        // Any of these counts, with every word lowercase ASCII letters, marks a string as key
        // material.
        private val MNEMONIC_WORD_COUNTS = setOf(12, 15, 18, 21, 24)
        private val MNEMONIC_WORD_REGEX = Regex("^[a-z]+$")
        private val WHITESPACE_REGEX = Regex("\\s+")
    }
}
