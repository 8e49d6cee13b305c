/*
 * Hands evidence bytes to an injectable native function and accepts its JSON string only if it has
 * an exact, canonical shape. The string is size-checked, parsed, required to have exactly the
 * expected key set and to equal its own sorted, whitespace-free re-serialisation. Each field is
 * then type-checked, and cross-field ranges are enforced. Flags that must hold are checked and
 * then written as constants into the result. Every rejection surfaces as IllegalArgumentException.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONException
import org.json.JSONObject

/**
 * Decodes and validates the public result of the native Testnet 10 RPC/indexer evidence (v1)
 * verifier. Mainnet is rejected.
 */
internal class Testnet10RpcIndexerEvidenceVerifier(
    private val nativeVerifier: (ByteArray) -> String =
        NativeAlneMexCore::verifyTestnet10RpcIndexerEvidenceV1
) {
    /**
     * Empty input is rejected before the native function is called.
     */
    fun verify(evidenceBytes: ByteArray): Testnet10RpcIndexerVerifiedEvidenceV1 {
        require(evidenceBytes.isNotEmpty())
        return decode(nativeVerifier(evidenceBytes))
    }

    private fun decode(result: String): Testnet10RpcIndexerVerifiedEvidenceV1 {
        val resultBytes = result.toByteArray(Charsets.UTF_8)
        // The size is measured in UTF-8 bytes; an empty result or one over 4096 bytes is rejected
        // before parsing.
        require(resultBytes.size in 1..MAXIMUM_RESULT_BYTES)
        // The JSONException is rethrown as IllegalArgumentException, so callers see one exception
        // type for every rejection.
        val json = try {
            JSONObject(result)
        } catch (exception: JSONException) {
            throw IllegalArgumentException("Invalid Testnet 10 RPC/indexer evidence result")
        }
        // A missing key and an extra key both fail, because the sets must be equal.
        require(json.keys().asSequence().toSet() == RESULT_KEYS)
        // Key order, whitespace and value encoding must match the rebuilt form. For example,
        // {"b":1,"a":2} fails because the rebuilt string is {"a":2,"b":1}.
        require(json.canonicalResult() == result)
        // A string "1" fails here, because requireInteger accepts only Long or Int values.
        require(json.requireInteger("schemaVersion") == 1L)
        require(json.requireString("type") == RESULT_TYPE)
        require(json.requireString("networkId") == NETWORK_ID)
        val runIdSha256 = json.requireLowerHex64("runIdSha256")
        val rpcApiVersion = json.requireVersion("rpcApiVersion")
        val rpcApiRevision = json.requireInteger("rpcApiRevision")
        val serverVersion = json.requireVersion("serverVersion")
        val indexerApiVersion = json.requireVersion("indexerApiVersion")
        val indexerApiRevision = json.requireInteger("indexerApiRevision")
        val indexerVersion = json.requireVersion("indexerVersion")
        val virtualDaaScore = json.requireInteger("virtualDaaScore")
        val acceptingBlockHash = json.requireLowerHex64("acceptingBlockHash")
        val acceptingDaaScore = json.requireInteger("acceptingDaaScore")
        val outpointRevalidatedAfterReorg = json.requireBoolean("outpointRevalidatedAfterReorg")
        val reorgDepth = json.requireInteger("reorgDepth")
        val captureStartedAtMillis = json.requireInteger("captureStartedAtMillis")
        val captureCompletedAtMillis = json.requireInteger("captureCompletedAtMillis")
        val evidenceSha256 = json.requireLowerHex64("evidenceSha256")
        require(rpcApiRevision > 0)
        require(indexerApiRevision > 0)
        require(virtualDaaScore > 0)
        // For example, with virtualDaaScore 100, an acceptingDaaScore of 100 passes, while 0 or
        // 101 fails.
        require(acceptingDaaScore in 1..virtualDaaScore)
        require(reorgDepth in 0..MAXIMUM_REORG_DEPTH)
        // The flag must be true exactly when a reorg happened: depth 0 needs false, and depth 3
        // needs true.
        require(outpointRevalidatedAfterReorg == (reorgDepth > 0))
        require(captureStartedAtMillis > 0)
        require(captureCompletedAtMillis >= captureStartedAtMillis)
        // Both times are positive and ordered, so the subtraction cannot overflow. Starting at
        // 1000, a completion at 16000 passes and one at 16001 fails.
        require(captureCompletedAtMillis - captureStartedAtMillis <= MAXIMUM_CAPTURE_MILLIS)
        // These checks require the flags to be true; the result below then sets them as constants
        // instead of copying them.
        require(json.requireBoolean("serverSynchronized"))
        require(json.requireBoolean("utxoIndexEnabled"))
        require(json.requireString("outpointStatus") == OUTPOINT_STATUS_UNSPENT)
        require(json.requireBoolean("rpcIndexerConsistent"))
        require(json.requireBoolean("stableRpcIndexer"))
        // Mainnet results are rejected; only false passes.
        require(!json.requireBoolean("mainnetAllowed"))
        // The literals here equal the values already checked above, so the result matches the
        // input.
        return Testnet10RpcIndexerVerifiedEvidenceV1(
            schemaVersion = 1,
            type = RESULT_TYPE,
            networkId = NETWORK_ID,
            runIdSha256 = runIdSha256,
            rpcApiVersion = rpcApiVersion,
            rpcApiRevision = rpcApiRevision,
            serverVersion = serverVersion,
            indexerApiVersion = indexerApiVersion,
            indexerApiRevision = indexerApiRevision,
            indexerVersion = indexerVersion,
            serverSynchronized = true,
            utxoIndexEnabled = true,
            virtualDaaScore = virtualDaaScore,
            acceptingBlockHash = acceptingBlockHash,
            acceptingDaaScore = acceptingDaaScore,
            outpointStatus = OUTPOINT_STATUS_UNSPENT,
            outpointRevalidatedAfterReorg = outpointRevalidatedAfterReorg,
            reorgDepth = reorgDepth,
            captureStartedAtMillis = captureStartedAtMillis,
            captureCompletedAtMillis = captureCompletedAtMillis,
            evidenceSha256 = evidenceSha256,
            rpcIndexerConsistent = true,
            stableRpcIndexer = true,
            mainnetAllowed = false
        )
    }

    private companion object {
        const val MAXIMUM_RESULT_BYTES = 4096
        const val MAXIMUM_CAPTURE_MILLIS = 15_000L
        const val MAXIMUM_REORG_DEPTH = 32L
        const val RESULT_TYPE = "alnemex_testnet10_rpc_indexer_verified_evidence_v1"
        const val NETWORK_ID = "testnet-10"
        const val OUTPOINT_STATUS_UNSPENT = "unspent"

        val RESULT_KEYS = setOf(
            "schemaVersion",
            "type",
            "networkId",
            "runIdSha256",
            "rpcApiVersion",
            "rpcApiRevision",
            "serverVersion",
            "indexerApiVersion",
            "indexerApiRevision",
            "indexerVersion",
            "serverSynchronized",
            "utxoIndexEnabled",
            "virtualDaaScore",
            "acceptingBlockHash",
            "acceptingDaaScore",
            "outpointStatus",
            "outpointRevalidatedAfterReorg",
            "reorgDepth",
            "captureStartedAtMillis",
            "captureCompletedAtMillis",
            "evidenceSha256",
            "rpcIndexerConsistent",
            "stableRpcIndexer",
            "mainnetAllowed"
        )
    }

    private fun JSONObject.requireString(field: String): String {
        require(has(field)); val value = get(field); require(value is String); return value
    }

    private fun JSONObject.requireVersion(field: String): String {
        val value = requireString(field)
        // A version is 1 to 64 characters, using only ASCII letters, digits and the characters . -
        // _ + :, so spaces or slashes fail.
        require(value.length in 1..64 && value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in ".-_+:" })
        return value
    }

    private fun JSONObject.requireInteger(field: String): Long {
        // Only Long or Int values pass; any other type, such as a string or a fraction, throws.
        require(has(field)); return when (val value = get(field)) {
            is Long -> value
            is Int -> value.toLong()
            else -> throw IllegalArgumentException("$field must be an integer")
        }
    }

    private fun JSONObject.requireBoolean(field: String): Boolean {
        require(has(field)); val value = get(field); require(value is Boolean); return value
    }

    private fun JSONObject.requireLowerHex64(field: String): String {
        val value = requireString(field)
        // Uppercase hex and any length other than 64 are rejected.
        require(value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' })
        return value
    }

    /**
     * The keys are sorted in String order and joined with commas and no spaces. Strings and keys
     * are quoted by JSONObject.quote, and booleans and integers use toString.
     */
    private fun JSONObject.canonicalResult(): String = keys().asSequence().toList().sorted()
        .joinToString(",", "{", "}") { key ->
            val value = get(key)
            // Values that are not strings, booleans or integers throw here, including nested
            // objects, arrays and JSON null.
            val encoded = when (value) { is String -> JSONObject.quote(value); is Boolean, is Long, is Int -> value.toString(); else -> throw IllegalArgumentException("$key has a non-canonical value") }
            "${JSONObject.quote(key)}:$encoded"
        }
}
