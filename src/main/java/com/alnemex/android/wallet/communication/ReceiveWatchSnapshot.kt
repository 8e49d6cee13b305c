/*
 * Holds a signed snapshot of receive-watch routes, together with the validation helpers that the
 * snapshot and route parsers share. decode caps the input at 16 KiB of UTF-8 before parsing, and
 * fromJson then hands the parsed JSON to ReceiveWatchSnapshotContract.parse. toJson writes the
 * body fields, the unsigned-snapshot hash, each route's JSON in list order and the owner
 * signature. The top-level functions enforce canonical forms: network names, provider–platform
 * pairs, the binding between an address and its public key, lowercase hex, printable nonces, and
 * JSON fields of exactly the expected type.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.protocol.Hex
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaNetwork
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal data class ReceiveWatchSnapshot private constructor(
    val body: ReceiveWatchSnapshotBody,
    val unsignedSnapshotSha256: String,
    val routes: List<ReceiveWatchSignedRoute>,
    val ownerSignatureHex: String
) {
    val type: String get() = body.type
    val algorithm: String get() = body.algorithm

    fun toJson(): JSONObject = body.putFields(JSONObject())
        .put("unsigned_snapshot_sha256", unsignedSnapshotSha256)
        .put("routes", JSONArray().apply { routes.forEach { put(it.toJson()) } })
        .put("owner_signature_hex", ownerSignatureHex)

    fun encode(): String = toJson().toString()

    companion object {
        const val MaximumEncodedBytes = 16 * 1024

        // create stores its arguments as given and performs no checks of its own.
        internal fun create(
            body: ReceiveWatchSnapshotBody,
            unsignedSnapshotSha256: String,
            routes: List<ReceiveWatchSignedRoute>,
            ownerSignatureHex: String
        ): ReceiveWatchSnapshot = ReceiveWatchSnapshot(
            body = body,
            unsignedSnapshotSha256 = unsignedSnapshotSha256,
            routes = routes,
            ownerSignatureHex = ownerSignatureHex
        )

        fun fromJson(json: JSONObject): ReceiveWatchSnapshot =
            ReceiveWatchSnapshotContract.parse(json)

        fun decode(encoded: String): ReceiveWatchSnapshot {
            // The limit counts UTF-8 bytes, not characters: 16384 ASCII characters pass, but 8193
            // two-byte characters make 16386 bytes and fail. The check runs before any JSON
            // parsing.
            require(encoded.toByteArray(Charsets.UTF_8).size <= MaximumEncodedBytes) {
                "Receive-watch snapshot exceeds its size limit"
            }
            return fromJson(JSONObject(encoded))
        }
    }
}

const val receiveWatchSnapshotType = "alnemex_receive_watch_snapshot_v1"

const val receiveWatchSnapshotAlgorithm = "schnorr-secp256k1-raw-v1"

internal fun requireProviderMatchesPlatform(platform: ReceiveWatchPlatform, provider: ReceiveWatchProvider) {
    require(
        (platform == ReceiveWatchPlatform.Ios && provider == ReceiveWatchProvider.Apns) ||
            (platform == ReceiveWatchPlatform.Android && provider == ReceiveWatchProvider.Fcm),
    ) {
        "Receive-watch provider does not match its platform"
    }
}

internal fun requireCanonicalNetwork(network: String) {
    require(network == "mainnet" || network == "testnet") { "Receive-watch network is not canonical" }
}

internal fun requireCanonicalAddressBinding(
    address: String,
    publicKeyHex: String,
    network: String,
) {
    // Only the two canonical network names map to a KaspaNetwork; any other string throws.
    val kaspaNetwork = when (network) {
        "mainnet" -> KaspaNetwork.Mainnet
        "testnet" -> KaspaNetwork.Testnet
        else -> throw IllegalArgumentException("Receive-watch network is not canonical")
    }
    // A 32-byte key is exactly 64 lowercase hex characters.
    require(publicKeyHex.isLowerHex(32)) { "Receive-watch public key is not canonical" }
    val publicKey = Hex.decode(publicKeyHex)
    val decoded = KaspaAddress.decode(address)
    // The address must decode as a public-key address, and its prefix must match the network. Its
    // payload must equal the key bytes, and re-encoding the key must reproduce the exact input
    // string, which rejects any string that decodes correctly but is not the canonical encoding.
    require(
        decoded?.type == KaspaAddressType.PubKey &&
            decoded.hrp == kaspaNetwork.hrp &&
            decoded.payload.contentEquals(publicKey) &&
            KaspaAddress.fromPublicKey(publicKey, kaspaNetwork) == address,
    ) { "Receive-watch address does not match its public key and network" }
}

/**
 * Allows 1 to 256 characters, each printable ASCII from '!' (0x21) to '~' (0x7e), so spaces and
 * control characters fail.
 */
internal fun String.isSafeChallengeNonce(): Boolean = isNotEmpty() &&
    length <= 256 &&
    all { it.code in 0x21..0x7e }

internal fun String.isLowerHex(expectedBytes: Int): Boolean =
    length == expectedBytes * 2 && all { it in '0'..'9' || it in 'a'..'f' }

/**
 * MessageDigest.isEqual compares the bytes without returning early at the first difference.
 */
internal fun String.constantTimeEquals(other: String): Boolean = MessageDigest.isEqual(
    toByteArray(Charsets.US_ASCII),
    other.toByteArray(Charsets.US_ASCII),
)

/**
 * Gathers every key, so parsers can compare the result against an exact expected set.
 */
internal fun JSONObject.strictKeySet(): Set<String> = buildSet {
    val iterator = keys()
    while (iterator.hasNext()) {
        add(iterator.next())
    }
}

internal fun JSONObject.strictString(key: String): String {
    // get throws JSONException if the key is absent. The cast turns numbers, booleans and nested
    // values into null, which the next line rejects along with the empty string.
    val value = get(key) as? String
    require(!value.isNullOrEmpty()) { "Invalid string field: $key" }
    return value
}

/**
 * Only boxed integral types pass, so a Double such as 1.0 or a numeric string throws
 * IllegalArgumentException.
 */
internal fun JSONObject.strictLong(key: String): Long = when (val raw = get(key)) {
    is Byte -> raw.toLong()
    is Short -> raw.toLong()
    is Int -> raw.toLong()
    is Long -> raw
    else -> throw IllegalArgumentException("Invalid integer field: $key")
}

/**
 * A missing key throws from get, and a value of any other type throws IllegalArgumentException.
 */
internal fun JSONObject.strictArray(key: String): JSONArray =
    get(key) as? JSONArray ?: throw IllegalArgumentException("Invalid array field: $key")

/**
 * get throws JSONException for an out-of-range index, and a non-object element throws
 * IllegalArgumentException.
 */
internal fun JSONArray.strictObject(index: Int): JSONObject =
    get(index) as? JSONObject ?: throw IllegalArgumentException("Invalid object at index: $index")
