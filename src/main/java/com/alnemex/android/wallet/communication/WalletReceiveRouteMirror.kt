/*
 * Validates, encodes and decodes a mirror of one wallet root's receive routes, and declares the
 * store it is written to. Mirror creation and decoding both end in the same create, so a decoded
 * mirror must pass the same rules as a freshly built one. Each route is checked on its own through
 * its create, which returns null on any failure. The store pairs each replace and one clear
 * variant with a generation read beforehand, and reports a publish outcome. Readers apply
 * effectiveAt to drop expired grace routes.
 */
package com.alnemex.android.wallet.communication

import org.json.JSONArray
import org.json.JSONObject

/**
 * The public receive routes of one wallet root (its current communication route and, during a
 * rotation, the grace route), mirrored to storage that readers use without opening the wallet.
 */
data class WalletReceiveRouteMirror private constructor(
    val walletRootId: String,
    val network: String,
    val sequence: Long,
    val updatedAtMillis: Long,
    val routes: List<WalletReceiveRouteMirrorRoute>,
) {
    /**
     * The mirror as seen at [nowMillis]: grace routes whose boundary has passed are dropped. Throws
     * when the clock is not positive.
     */
    fun effectiveAt(nowMillis: Long): WalletReceiveRouteMirror {
        require(nowMillis > 0) { "Receive route mirror clock is not positive" }
        // A route with no grace boundary always stays. A grace route stays while its boundary is
        // at or after now: boundary 1000 is kept at now 1000 and dropped at 1001.
        val live = routes.filter { route -> route.graceUntilMillis?.let { it >= nowMillis } ?: true }
        // When nothing was dropped the same instance comes back. Otherwise a copy keeps sequence
        // and updatedAtMillis; removing routes cannot break the counts, uniqueness or order that
        // create checked.
        return if (live.size == routes.size) this else copy(routes = live)
    }

    /**
     * Writes exactly the five keys decode requires, with routes in their stored order, Current
     * before Grace.
     */
    fun encode(): String = JSONObject()
        .put("walletRootId", walletRootId)
        .put("network", network)
        .put("sequence", sequence)
        .put("updatedAtMillis", updatedAtMillis)
        .put("routes", JSONArray(routes.map { it.toJson() }))
        .toString()

    companion object {
        // decode compares against this exact set, so an extra or a missing top-level field is
        // rejected.
        private val Keys = setOf("walletRootId", "network", "sequence", "updatedAtMillis", "routes")

        fun create(
            walletRootId: String,
            network: String,
            sequence: Long,
            updatedAtMillis: Long,
            routes: List<WalletReceiveRouteMirrorRoute>,
        ): WalletReceiveRouteMirror {
            // A root id with surrounding whitespace is refused, not trimmed.
            require(walletRootId.isNotBlank() && walletRootId == walletRootId.trim()) { "Receive route mirror root is not canonical" }
            // Sequence may be zero, but the update time must be positive.
            require(sequence >= 0 && updatedAtMillis > 0) { "Receive route mirror state is not canonical" }
            // With only two sources, this caps a mirror at two routes, one of each.
            require(routes.count { it.source == WalletReceiveRouteMirrorSource.Current } <= 1 &&
                routes.count { it.source == WalletReceiveRouteMirrorSource.Grace } <= 1) { "Receive route mirror has duplicate routes" }
            // Two routes sharing a keyId or an address are rejected even when their sources
            // differ.
            require(routes.map { it.keyId }.toSet().size == routes.size && routes.map { it.address }.toSet().size == routes.size) {
                "Receive route mirror has conflicting routes"
            }
            // Each route's address, key and the mirror network go to
            // requireCanonicalAddressBinding; a throw there aborts creation.
            routes.forEach { route -> requireCanonicalAddressBinding(route.address, route.publicKeyHex, network) }
            // Sorting by ordinal puts Current before Grace whatever order the caller gave, so
            // equal route sets give equal mirrors and equal encodings.
            return WalletReceiveRouteMirror(walletRootId, network, sequence, updatedAtMillis, routes.sortedBy { it.source.ordinal })
        }

        fun decode(encoded: String): WalletReceiveRouteMirror {
            val root = JSONObject(encoded)
            require(root.keySet() == Keys) { "Receive route mirror keys are not canonical" }
            val network = root.strictString("network")
            // A routes value that is not an array fails this cast with ClassCastException, not
            // IllegalArgumentException.
            val array = root.get("routes") as JSONArray
            // Every route is checked against the mirror's own network string.
            return create(
                walletRootId = root.strictString("walletRootId"),
                network = network,
                sequence = root.strictLong("sequence"),
                updatedAtMillis = root.strictLong("updatedAtMillis"),
                routes = (0 until array.length()).map { WalletReceiveRouteMirrorRoute.fromJson(array.getJSONObject(it), network) },
            )
        }
    }
}

/** One mirrored route: a receive-watch route plus the account/chain/index it is derived at. */
data class WalletReceiveRouteMirrorRoute private constructor(
    val source: WalletReceiveRouteMirrorSource,
    val address: String,
    val publicKeyHex: String,
    val keyId: String,
    val account: Int,
    val chain: Int,
    val index: Int,
    val graceUntilMillis: Long?,
) {
    /**
     * A missing grace boundary is written as JSON null, which fromJson reads back through isNull.
     */
    internal fun toJson(): JSONObject = JSONObject()
        .put("source", source.wireValue)
        .put("address", address)
        .put("publicKeyHex", publicKeyHex)
        .put("keyId", keyId)
        .put("account", account)
        .put("chain", chain)
        .put("index", index)
        .put("graceUntilMillis", graceUntilMillis ?: JSONObject.NULL)

    companion object {
        // graceUntilMillis must be present even when it is null.
        private val Keys = setOf("source", "address", "publicKeyHex", "keyId", "account", "chain", "index", "graceUntilMillis")

        /** Null when the route is not a canonical receive-watch route on [expectedNetwork]. */
        fun create(
            source: WalletReceiveRouteMirrorSource,
            address: String,
            publicKeyHex: String,
            keyId: String,
            account: Int,
            chain: Int,
            index: Int,
            graceUntilMillis: Long?,
            expectedNetwork: String,
        ): WalletReceiveRouteMirrorRoute? = runCatching {
            // Called only for its checks; its result is discarded. A throw here or from the index
            // check below makes create return null.
            ReceiveWatchRouteBody.create(source, address, publicKeyHex, keyId, graceUntilMillis, expectedNetwork)
            require(account >= 0 && chain >= 0 && index >= 0)
            WalletReceiveRouteMirrorRoute(source, address, publicKeyHex, keyId, account, chain, index, graceUntilMillis)
        }.getOrNull()

        internal fun fromJson(json: JSONObject, network: String): WalletReceiveRouteMirrorRoute {
            require(json.keySet() == Keys) { "Receive route mirror route keys are not canonical" }
            // An unknown source wire value fails at the inner requireNotNull, and a null route
            // becomes an IllegalArgumentException with the message below.
            return requireNotNull(
                create(
                    source = requireNotNull(WalletReceiveRouteMirrorSource.fromWireValue(json.strictString("source"))),
                    address = json.strictString("address"),
                    publicKeyHex = json.strictString("publicKeyHex"),
                    keyId = json.strictString("keyId"),
                    account = json.strictLong("account").toInt(),
                    chain = json.strictLong("chain").toInt(),
                    index = json.strictLong("index").toInt(),
                    graceUntilMillis = if (json.isNull("graceUntilMillis")) null else json.strictLong("graceUntilMillis"),
                    expectedNetwork = network,
                ),
            ) { "Receive route mirror route is not canonical" }
        }
    }
}

enum class WalletReceiveRouteMirrorPublishResult {
    Stored,
    KeptNewer,
    GenerationChanged,
    RootConflict,
    Failed,
}

/** Storage of the receive route mirror with a generation counter for compare-and-swap writes. */
interface WalletReceiveRouteMirrorStore {
    /**
     * The value to pass as expectedGeneration to replace or to the generation-checked clear.
     */
    fun generation(): Long

    fun load(nowMillis: Long): WalletReceiveRouteMirror?

    fun replace(
        mirror: WalletReceiveRouteMirror,
        expectedGeneration: Long,
        nowMillis: Long,
    ): WalletReceiveRouteMirrorPublishResult

    fun clear(): Boolean

    /**
     * Takes the generation the caller last read, for a compare-and-swap clear.
     */
    fun clear(expectedGeneration: Long): Boolean
}
