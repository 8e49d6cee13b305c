package com.alnemex.android.wallet.communication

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

    /**
     * Routes are written in list order after the body fields and the unsigned snapshot hash.
     */
    fun toJson(): JSONObject = body.putFields(JSONObject())
        .put("unsigned_snapshot_sha256", unsignedSnapshotSha256)
        .put("routes", JSONArray().apply { routes.forEach { put(it.toJson()) } })
        .put("owner_signature_hex", ownerSignatureHex)

    fun encode(): String = toJson().toString()

    companion object {
        const val MaximumEncodedBytes = 16 * 1024

        // Builds the snapshot from the given values as they are, with no checks of its own.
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
            // Counts UTF-8 bytes, not characters, before any parsing, so input over 16 * 1024 =
            // 16384 bytes never reaches JSONObject.
            require(encoded.toByteArray(Charsets.UTF_8).size <= MaximumEncodedBytes) {
                "Receive-watch snapshot exceeds its size limit"
            }
            return fromJson(JSONObject(encoded))
        }
    }
}
