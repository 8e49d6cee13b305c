/*
 * Sends manifest and request JSON to a composer function, then checks the returned JSON envelope
 * and returns the same response string only if every check passes. Feature flags are checked
 * first, then the response size, the exact top-level key set, the schema, template, operation and
 * network fields, the unsigned, non-broadcast plan, and last a recursive scan for key material. A
 * failed flag check throws IllegalStateException, and every response fault throws
 * IllegalArgumentException. No state is kept between calls.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The composer is passed in, so a plain function of manifest and request can replace the native
 * default.
 */
internal class InactivityVaultNativeAdapter(
    private val composer: (String, String) -> String =
        NativeAlneMexCore::composeInactivityVaultV1,
) {
    fun compose(
        manifestJson: String,
        requestJson: String,
        configuration: WalletV2FeatureConfiguration,
    ): String {
        // Uses check rather than require, so a configuration fault throws a different exception
        // type from a bad response; mainnet transactions must be off.
        check(
            configuration.foundationEnabled &&
                configuration.toccataContractExecutionEnabled &&
                configuration.inactivityVaultEnabled &&
                !configuration.mainnetTransactionsEnabled,
        )

        val response = composer(manifestJson, requestJson)
        // Size is counted in UTF-8 bytes, not characters. An empty response is 0 bytes and fails,
        // and the upper limit is 131072 bytes.
        val responseSize = response.toByteArray(Charsets.UTF_8).size
        require(responseSize in 1..MAX_RESPONSE_BYTES)

        val envelope = parseEnvelope(response)
        // Set equality rejects both missing and extra top-level keys.
        require(envelope.keys().asSequence().toSet() == RESPONSE_KEYS)
        requireSchemaVersion(envelope)
        require(requireString(envelope, "templateId") == TEMPLATE_ID)
        require(requireString(envelope, "operation") in OPERATIONS)

        val network = requireString(envelope, "network")
        require(network in NETWORK_PROFILES)
        require(!requireBoolean(envelope, "mainnetAllowed"))

        val artifact = requireObject(envelope, "artifact")
        // For example, network "devnet" requires artifact profile "local-devnet".
        require(requireString(artifact, "profile") == NETWORK_PROFILES[network])

        val plan = requireObject(envelope, "plan")
        require(!requireBoolean(plan, "signed"))
        require(!requireBoolean(plan, "broadcastReady"))
        require(requireObject(plan, "transaction").length() > 0)

        // Scans the whole envelope, including artifact and plan, only after the structure checks
        // have passed.
        require(!containsForbiddenMaterial(envelope))
        return response
    }

    /**
     * Turns JSONException into IllegalArgumentException, so all response faults reach callers as
     * one exception type.
     */
    private fun parseEnvelope(response: String): JSONObject = try {
        JSONObject(response)
    } catch (error: JSONException) {
        throw IllegalArgumentException("Invalid inactivity vault response", error)
    }

    private fun requireSchemaVersion(envelope: JSONObject) {
        require(envelope.has("schemaVersion"))
        val schemaVersion = envelope.get("schemaVersion")
        require(
            schemaVersion is Number &&
                schemaVersion.toLong() == SCHEMA_VERSION.toLong() &&
                schemaVersion.toDouble() == SCHEMA_VERSION.toDouble(),
        )
    }

    private fun requireBoolean(value: JSONObject, field: String): Boolean {
        require(value.has(field))
        val actual = value.get(field)
        require(actual is Boolean)
        return actual
    }

    private fun requireObject(value: JSONObject, field: String): JSONObject {
        require(value.has(field))
        val actual = value.get(field)
        require(actual is JSONObject)
        return actual
    }

    private fun requireString(value: JSONObject, field: String): String {
        require(value.has(field))
        val actual = value.get(field)
        // JSONObject.NULL fails the String check, and empty strings are rejected too.
        require(actual is String && actual.isNotEmpty())
        return actual
    }

    /**
     * A key is flagged when its normalized form contains a forbidden word, or contains "signature"
     * with a non-empty value. For example, "signatures": [] passes but "signatures": ["ab"] is
     * flagged. Numbers and booleans are never flagged.
     */
    private fun containsForbiddenMaterial(value: Any?): Boolean = when (value) {
        is JSONObject -> value.keys().asSequence().any { key ->
            val child = value.get(key)
            isForbiddenKey(key) ||
                (normalizeKey(key).contains("signature") && hasMaterial(child)) ||
                containsForbiddenMaterial(child)
        }
        is JSONArray -> (0 until value.length()).any { index ->
            containsForbiddenMaterial(value.get(index))
        }
        is String -> isObviousKeyMaterial(value)
        else -> false
    }

    private fun isForbiddenKey(key: String): Boolean {
        val normalized = normalizeKey(key)
        // Matches substrings, so "walletSeedId" normalizes to "walletseedid", which contains
        // "seed" and is rejected.
        return FORBIDDEN_KEYS.any { normalized.contains(it) }
    }

    private fun isObviousKeyMaterial(value: String): Boolean {
        val trimmed = value.trim()
        val normalized = trimmed.lowercase(Locale.ROOT)
        // The prefix check ignores case and leading whitespace.
        if (FORBIDDEN_VALUE_PREFIXES.any { normalized.startsWith(it) }) {
            return true
        }
        // Words are split from the trimmed text without lowercasing, so a capitalized word fails
        // the regex. Twelve lowercase words separated by spaces count as a mnemonic.
        val words = WHITESPACE_REGEX.split(trimmed)
        return words.size in MNEMONIC_WORD_COUNTS &&
            words.all { MNEMONIC_WORD_REGEX.matches(it) }
    }

    /**
     * For example, "Private_Key" becomes "privatekey".
     */
    private fun normalizeKey(value: String): String = buildString(value.length) {
        for (character in value.lowercase(Locale.ROOT)) {
            if (character.isLetterOrDigit()) {
                append(character)
            }
        }
    }

    private fun hasMaterial(value: Any?): Boolean = when (value) {
        // Null and JSON null count as empty, and any other scalar counts as material.
        null, JSONObject.NULL -> false
        is String -> value.isNotEmpty()
        is JSONObject -> value.length() > 0
        is JSONArray -> value.length() > 0
        else -> true
    }

    private companion object {
        const val SCHEMA_VERSION = 1
        const val TEMPLATE_ID = "inactivity_vault_v1"
        const val MAX_RESPONSE_BYTES = 128 * 1024

        val RESPONSE_KEYS = setOf(
            "schemaVersion",
            "templateId",
            "operation",
            "network",
            "mainnetAllowed",
            "artifact",
            "plan",
        )
        val OPERATIONS = setOf("funding", "refresh", "cancel", "recovery")
        val NETWORK_PROFILES = mapOf(
            "devnet" to "local-devnet",
            "testnet-10" to "testnet-10",
        )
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
            "signaturehex",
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
