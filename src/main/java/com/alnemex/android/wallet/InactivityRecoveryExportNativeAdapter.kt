/*
 * Validates an inactivity recovery export before and after handing it to a native preflight
 * function, returning the native response only when every check passes. Input first passes a
 * feature-configuration gate, a UTF-8 size limit and a recursive scan for secret-looking keys or
 * values; only then is the preflighter called. The response is parsed and checked against an exact
 * key set, fixed flag values, allowed networks and well-formed hex identifiers. Any failure
 * throws, so callers never receive a partially validated response.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The preflighter defaults to the native core call, and a different function can be passed in its
 * place.
 */
internal class InactivityRecoveryExportNativeAdapter(
    private val preflighter: (String) -> String = NativeAlneMexCore::preflightInactivityRecoveryExportV1,
) {
    fun preflight(
        exportJson: String,
        configuration: WalletV2FeatureConfiguration,
    ): String {
        // A failing gate throws IllegalStateException, while bad input or response content throws
        // IllegalArgumentException.
        check(
            configuration.foundationEnabled &&
                configuration.toccataContractExecutionEnabled &&
                configuration.inactivityVaultEnabled &&
                !configuration.mainnetTransactionsEnabled,
        )
        // Counts UTF-8 bytes, not characters, so "é" counts as 2 toward the 65536-byte limit.
        val exportBytes = exportJson.toByteArray(Charsets.UTF_8).size
        require(exportBytes in 1..MAX_EXPORT_BYTES)
        // The export is screened for secrets before it ever reaches the preflighter.
        require(!parseObject(exportJson, "Invalid inactivity recovery export").containsForbiddenSecretMaterial())
        val responseJson = preflighter(exportJson)
        require(responseJson.toByteArray(Charsets.UTF_8).size in 1..MAX_RESPONSE_BYTES)
        val response = parseObject(responseJson, "Invalid inactivity recovery preflight response")
        // The key set must match exactly, so one extra or missing key rejects the response.
        require(response.keys().asSequence().toSet() == RESPONSE_KEYS)
        require(response.requireInteger("schemaVersion") == SCHEMA_VERSION.toLong())
        require(response.requireString("type") == PREFLIGHT_TYPE)
        require(response.requireBoolean("authorizationVerified"))
        require(response.requireBoolean("packageDigestVerified"))
        require(response.requireBoolean("scriptCommitmentsVerified"))
        // Attestation, submission readiness and mainnet must all be reported false.
        require(!response.requireBoolean("nativePackageAttested"))
        require(!response.requireBoolean("submissionReady"))
        require(response.requireBoolean("keyless"))
        require(!response.requireBoolean("mainnetAllowed"))
        require(response.requireString("network") in NETWORKS)
        response.requireLowerHex("planId", 32)
        require(response.requireInteger("sequence") > 0L)
        response.requireLowerHex("transactionId", 32)
        require(response.requireInteger("readyDaaScore") > 0L)
        response.requireLowerHex("payloadSha256", 32)
        // Ties the response to this input: the reported length must equal the export's UTF-8 byte
        // count.
        require(
            response.requireInteger("canonicalByteLength") == exportBytes.toLong(),
        )
        require(!response.containsForbiddenSecretMaterial())
        // The raw response string is returned as received, not the parsed object.
        return responseJson
    }

    /**
     * Rewraps JSONException so every malformed-JSON failure surfaces as IllegalArgumentException.
     */
    private fun parseObject(value: String, message: String): JSONObject = try {
        JSONObject(value)
    } catch (error: JSONException) {
        throw IllegalArgumentException(message, error)
    }

    /**
     * Only Int or Long values pass; a Double such as 1.5 or any other numeric type is rejected, as
     * is any negative value.
     */
    private fun JSONObject.requireInteger(field: String): Long {
        require(has(field))
        val value = get(field)
        return when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> throw IllegalArgumentException("$field must be an unsigned integer")
        }.also { require(it >= 0L) }
    }

    private fun JSONObject.requireBoolean(field: String): Boolean {
        require(has(field))
        val value = get(field)
        require(value is Boolean)
        return value
    }

    private fun JSONObject.requireString(field: String): String {
        require(has(field))
        val value = get(field)
        require(value is String && value.isNotEmpty())
        return value
    }

    /**
     * Each byte needs two hex digits, so 32 bytes means exactly 64 characters, and uppercase
     * digits are rejected.
     */
    private fun JSONObject.requireLowerHex(field: String, bytes: Int) {
        val value = requireString(field)
        require(
            value.length == bytes * 2 &&
                value.all { character -> character in '0'..'9' || character in 'a'..'f' },
        )
    }

    // Walks nested objects and arrays, flagging secret-looking keys or string values.
    private fun Any?.containsForbiddenSecretMaterial(): Boolean = when (this) {
        is JSONObject -> keys().asSequence().any { key ->
            val normalized = normalizeKey(key)
            // Matching is by substring after normalization, so "Seed_Words" becomes "seedwords"
            // and is flagged because it contains "seed".
            FORBIDDEN_KEYS.any(normalized::contains) || get(key).containsForbiddenSecretMaterial()
        }
        is JSONArray -> (0 until length()).any { index -> get(index).containsForbiddenSecretMaterial() }
        is String -> isObviousKeyMaterial(this)
        else -> false
    }

    private fun isObviousKeyMaterial(value: String): Boolean {
        val trimmed = value.trim()
        val normalized = trimmed.lowercase()
        // " XPUB6..." is trimmed and lowercased first, so it still matches the "xpub" prefix.
        if (FORBIDDEN_VALUE_PREFIXES.any(normalized::startsWith)) {
            return true
        }
        // A string of 12-24 lowercase words is treated as a mnemonic phrase.
        val words = trimmed.split(WHITESPACE_REGEX)
        // Only counts in MNEMONIC_WORD_COUNTS qualify, so 13 lowercase words pass, and one capital
        // letter or digit in any word prevents a match.
        return words.size in MNEMONIC_WORD_COUNTS &&
            words.all(MNEMONIC_WORD_REGEX::matches)
    }

    /**
     * Lowercases and drops every non-letter, non-digit character, e.g. "Private-Key" becomes
     * "privatekey".
     */
    private fun normalizeKey(value: String): String = buildString {
        value.lowercase().forEach { character ->
            if (character.isLetterOrDigit()) {
                append(character)
            }
        }
    }

    private companion object {
        const val SCHEMA_VERSION = 1L
        const val PREFLIGHT_TYPE = "alnemex_inactivity_recovery_export_preflight_v1"
        const val MAX_EXPORT_BYTES = 64 * 1024
        const val MAX_RESPONSE_BYTES = 4 * 1024

        val RESPONSE_KEYS = setOf(
            "schemaVersion",
            "type",
            "authorizationVerified",
            "packageDigestVerified",
            "scriptCommitmentsVerified",
            "nativePackageAttested",
            "submissionReady",
            "keyless",
            "mainnetAllowed",
            "network",
            "planId",
            "sequence",
            "transactionId",
            "readyDaaScore",
            "payloadSha256",
            "canonicalByteLength",
        )
        /**
         * Mainnet is absent, so a response naming any other network is rejected.
         */
        val NETWORKS = setOf("devnet", "testnet")
        val FORBIDDEN_KEYS = setOf(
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
        )
        val FORBIDDEN_VALUE_PREFIXES = setOf("xprv", "xpub", "tprv", "tpub")
        val MNEMONIC_WORD_COUNTS = setOf(12, 15, 18, 21, 24)
        val MNEMONIC_WORD_REGEX = Regex("^[a-z]+$")
        val WHITESPACE_REGEX = Regex("\\s+")
    }
}
