/*
 * Holds one current or grace receive-watch route for an address and public key. The private
 * constructor means instances come from create, which checks the address binding for a network,
 * the key ID against the public key, and the grace boundary against the source. fromJson accepts
 * only the exact key set for its source and then goes through create. toJson writes those same
 * keys back.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.protocol.Hashing
import org.json.JSONObject

data class ReceiveWatchRouteBody private constructor(
    val source: WalletReceiveRouteMirrorSource,
    val address: String,
    val publicKeyHex: String,
    val keyId: String,
    val graceUntilMillis: Long?,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
            .put("source", source.wireValue)
            .put("address", address)
            .put("public_key_hex", publicKeyHex)
            .put("key_id", keyId)
        // create leaves Current routes with no boundary and gives Grace routes one, so this adds
        // the key exactly where fromJson expects it.
        if (graceUntilMillis != null) {
            json.put(GraceUntilKey, graceUntilMillis)
        }
        return json
    }

    /**
     * Rebuilds through create so every check runs again against the given network; it throws when
     * any check fails.
     */
    internal fun validatedFor(network: String): ReceiveWatchRouteBody =
        create(source, address, publicKeyHex, keyId, graceUntilMillis, network)

    companion object {
        const val GraceUntilKey = "grace_until_millis"
        private const val KeyIdBytes = 8
        // Key set of a Current route; a Grace route adds GraceUntilKey.
        private val UnsignedRouteKeys = setOf("source", "address", "public_key_hex", "key_id")

        internal val unsignedRouteKeys: Set<String>
            get() = UnsignedRouteKeys

        fun create(
            source: WalletReceiveRouteMirrorSource,
            address: String,
            publicKeyHex: String,
            keyId: String,
            graceUntilMillis: Long? = null,
            network: String,
        ): ReceiveWatchRouteBody {
            // Runs first, so an address that fails this binding check never reaches the key ID
            // checks.
            requireCanonicalAddressBinding(address, publicKeyHex, network)
            require(keyId.isLowerHex(KeyIdBytes)) { "Receive-watch route key ID is not canonical" }
            // The key ID is the first 16 hex characters of the public key's SHA-256.
            require(keyId == Hashing.sha256Hex(publicKeyHex).take(16)) {
                "Receive-watch route key ID does not match its public key"
            }
            when (source) {
                WalletReceiveRouteMirrorSource.Current -> require(graceUntilMillis == null) {
                    "Current receive-watch route cannot have a grace boundary"
                }
                // For example, null or 0 fails, while any positive millisecond value passes.
                WalletReceiveRouteMirrorSource.Grace -> require(graceUntilMillis != null && graceUntilMillis > 0) {
                    "Grace receive-watch route requires a positive boundary"
                }
            }
            return ReceiveWatchRouteBody(source, address, publicKeyHex, keyId, graceUntilMillis)
        }

        fun fromJson(json: JSONObject, network: String): ReceiveWatchRouteBody {
            val source = WalletReceiveRouteMirrorSource.fromWireValue(json.strictString("source"))
                ?: throw IllegalArgumentException("Invalid receive-watch route source")
            // A Current object with grace_until_millis has five keys instead of four and is
            // rejected; a Grace object without it is rejected too.
            val expectedKeys = when (source) {
                WalletReceiveRouteMirrorSource.Current -> UnsignedRouteKeys
                WalletReceiveRouteMirrorSource.Grace -> UnsignedRouteKeys + GraceUntilKey
            }
            require(json.strictKeySet() == expectedKeys) { "Unexpected receive-watch route field" }
            return create(
                source = source,
                address = json.strictString("address"),
                publicKeyHex = json.strictString("public_key_hex"),
                keyId = json.strictString("key_id"),
                graceUntilMillis = if (source == WalletReceiveRouteMirrorSource.Grace) {
                    // Read only for Grace, because the key-set check has already proved the key
                    // present.
                    json.strictLong(GraceUntilKey)
                } else {
                    null
                },
                network = network,
            )
        }
    }
}
