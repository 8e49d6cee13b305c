/*
 * Builds, checks and serializes the body of a receive-watch snapshot: an owner identity, a
 * challenge time window and one or two watch routes. The private constructor leaves two entry
 * points: create takes typed values, and fromJson strictly parses JSON and then passes everything
 * to create, so both paths apply the same checks. toJson writes the scalar fields through
 * putFields and then appends the routes array in stored order. Every validation failure surfaces
 * as an IllegalArgumentException from require or requireNotNull.
 */
package com.alnemex.android.wallet.communication

import org.json.JSONArray
import org.json.JSONObject

/**
 * Receive-watch snapshot body for one exact route set.
 *
 * Order is semantic: the first route is current and every later route is grace.
 * The owner receive identity must not appear as a watch route.
 */
internal data class ReceiveWatchSnapshotBody private constructor(
    val service: ReceiveWatchService,
    val platform: ReceiveWatchPlatform,
    val provider: ReceiveWatchProvider,
    val network: String,
    val deviceTokenSha256: String,
    val ownerAddress: String,
    val ownerPublicKeyHex: String,
    val identitySequence: Long,
    val identityUpdatedAtMillis: Long,
    val routeScopeSha256: String,
    val challengeNonce: String,
    val issuedAtMillis: Long,
    val challengeExpiresAtMillis: Long,
    val routes: List<ReceiveWatchRouteBody>
) {
    /**
     * A fixed value rather than a stored field; fromJson compares it against the same literal, so
     * the two must change together.
     */
    val type: String
        get() = "alnemex_receive_watch_snapshot_v1"

    /**
     * A fixed value that fromJson checks against the same literal; a body carrying any other
     * algorithm string is rejected.
     */
    val algorithm: String
        get() = "schnorr-secp256k1-raw-v1"

    /**
     * Routes are written in stored order, so the current route is always the first array element
     * and any grace route is the second.
     */
    fun toJson(): JSONObject = putFields(JSONObject()).put(
        "routes",
        JSONArray().apply { routes.forEach { route -> put(route.toJson()) } }
    )

    /**
     * Writes every key in UnsignedBodyKeys except routes into the given object and returns that
     * same object, so toJson can chain the routes onto it.
     */
    internal fun putFields(json: JSONObject): JSONObject = json
        .put("type", type)
        .put("algorithm", algorithm)
        .put("service", service.wireValue)
        .put("platform", platform.wireValue)
        .put("provider", provider.wireValue)
        .put("network", network)
        .put("device_token_sha256", deviceTokenSha256)
        .put("owner_address", ownerAddress)
        .put("owner_public_key_hex", ownerPublicKeyHex)
        .put("identity_sequence", identitySequence)
        .put("identity_updated_at_millis", identityUpdatedAtMillis)
        .put("route_scope_sha256", routeScopeSha256)
        .put("challenge_nonce", challengeNonce)
        .put("issued_at_millis", issuedAtMillis)
        .put("challenge_expires_at_millis", challengeExpiresAtMillis)

    companion object {
        // Byte length passed to isLowerHex for both the device-token hash and the route-scope
        // hash.
        private const val Sha256Bytes = 32
        // fromJson requires the key set to equal this set exactly, so a missing key and an extra
        // key are both rejected. Adding a field means updating this set, putFields and fromJson
        // together.
        private val UnsignedBodyKeys = setOf(
            "type",
            "algorithm",
            "service",
            "platform",
            "provider",
            "network",
            "device_token_sha256",
            "owner_address",
            "owner_public_key_hex",
            "identity_sequence",
            "identity_updated_at_millis",
            "route_scope_sha256",
            "challenge_nonce",
            "issued_at_millis",
            "challenge_expires_at_millis",
            "routes"
        )

        // Checks run in order and stop at the first failure. The network is checked before the
        // owner binding and the routes because both are validated against it.
        fun create(
            service: ReceiveWatchService,
            platform: ReceiveWatchPlatform,
            provider: ReceiveWatchProvider,
            network: String,
            deviceTokenSha256: String,
            ownerAddress: String,
            ownerPublicKeyHex: String,
            identitySequence: Long,
            identityUpdatedAtMillis: Long,
            routeScopeSha256: String,
            challengeNonce: String,
            issuedAtMillis: Long,
            challengeExpiresAtMillis: Long,
            routes: List<ReceiveWatchRouteBody>
        ): ReceiveWatchSnapshotBody {
            requireProviderMatchesPlatform(platform, provider)
            requireCanonicalNetwork(network)
            require(deviceTokenSha256.isLowerHex(Sha256Bytes)) {
                "Receive-watch token hash is not canonical"
            }
            requireCanonicalAddressBinding(ownerAddress, ownerPublicKeyHex, network)
            // A sequence of zero is accepted, but the update time must be strictly positive.
            require(identitySequence >= 0L) { "Receive-watch identity sequence is negative" }
            require(identityUpdatedAtMillis > 0L) {
                "Receive-watch identity update time is invalid"
            }
            require(routeScopeSha256.isLowerHex(Sha256Bytes)) {
                "Receive-watch scope hash is not canonical"
            }
            require(challengeNonce.isSafeChallengeNonce()) {
                "Receive-watch challenge is not safe canonical ASCII"
            }
            // Equal times are allowed: issued 1000 with expiry 1000 passes, while issued 1001 with
            // expiry 1000 fails.
            require(
                issuedAtMillis > 0L &&
                    challengeExpiresAtMillis > 0L &&
                    issuedAtMillis <= challengeExpiresAtMillis
            ) { "Receive-watch challenge time window is invalid" }
            // The results of validatedFor, not the inputs, are checked below and stored.
            val canonicalRoutes = routes.map { route ->
                route.validatedFor(network)
            }
            // This count check runs before first() is called, so an empty list fails here with the
            // route-count message.
            require(canonicalRoutes.size in 1..2) { "Invalid receive-watch route count" }
            require(canonicalRoutes.first().source == WalletReceiveRouteMirrorSource.Current) {
                "Receive-watch snapshot has no current route"
            }
            // With two routes, the second must be grace; a list of current followed by current
            // fails here.
            require(
                canonicalRoutes.drop(1).all { route ->
                    route.source == WalletReceiveRouteMirrorSource.Grace
                }
            ) { "Receive-watch route order is invalid" }
            // A grace route with a null graceUntilMillis fails in requireNotNull. With
            // issuedAtMillis 5000, a boundary of 4999 fails and a boundary of 5000 passes.
            canonicalRoutes
                .filter { route -> route.source == WalletReceiveRouteMirrorSource.Grace }
                .forEach { route ->
                    // Grace boundaries must not predate the snapshot's issuance.
                    require(requireNotNull(route.graceUntilMillis) >= issuedAtMillis) {
                        "Receive-watch grace boundary predates snapshot issuance"
                    }
                }
            // Duplicates are found by comparing set sizes. For example, two routes sharing a keyId
            // give a set of size 1 against a list of size 2 and fail. No route may reuse the
            // owner's address or public key.
            require(
                canonicalRoutes.map { route -> route.address }.toSet().size ==
                    canonicalRoutes.size &&
                    canonicalRoutes.map { route -> route.publicKeyHex }.toSet().size ==
                    canonicalRoutes.size &&
                    canonicalRoutes.map { route -> route.keyId }.toSet().size ==
                    canonicalRoutes.size &&
                    canonicalRoutes.none { route -> route.address == ownerAddress } &&
                    canonicalRoutes.none { route -> route.publicKeyHex == ownerPublicKeyHex }
            ) { "Receive-watch routes conflict" }
            // The validated routes are stored, so an instance built by either entry point has
            // already passed every check above.
            return ReceiveWatchSnapshotBody(
                service,
                platform,
                provider,
                network,
                deviceTokenSha256,
                ownerAddress,
                ownerPublicKeyHex,
                identitySequence,
                identityUpdatedAtMillis,
                routeScopeSha256,
                challengeNonce,
                issuedAtMillis,
                challengeExpiresAtMillis,
                canonicalRoutes
            )
        }

        // The exact key-set check runs first, then the type and algorithm literals. An unknown
        // wire value for service, platform or provider makes fromWireValue return null, and
        // requireNotNull rejects it.
        fun fromJson(json: JSONObject): ReceiveWatchSnapshotBody {
            require(json.strictKeySet() == UnsignedBodyKeys) {
                "Unexpected receive-watch body field"
            }
            require(json.strictString("type") == "alnemex_receive_watch_snapshot_v1") {
                "Unsupported receive-watch type"
            }
            require(json.strictString("algorithm") == "schnorr-secp256k1-raw-v1") {
                "Unsupported receive-watch algorithm"
            }
            val service = requireNotNull(
                ReceiveWatchService.fromWireValue(json.strictString("service"))
            ) { "Unsupported receive-watch service" }
            val platform = requireNotNull(
                ReceiveWatchPlatform.fromWireValue(json.strictString("platform"))
            ) { "Unsupported receive-watch platform" }
            val provider = requireNotNull(
                ReceiveWatchProvider.fromWireValue(json.strictString("provider"))
            ) { "Unsupported receive-watch provider" }
            // The network is read before the routes because each route is parsed against it.
            val network = json.strictString("network")
            val routesJson = json.strictArray("routes")
            val routes = buildList {
                // Routes are parsed in array order, which keeps the current-then-grace order that
                // create checks.
                for (index in 0 until routesJson.length()) {
                    add(
                        ReceiveWatchRouteBody.fromJson(
                            routesJson.strictObject(index),
                            network
                        )
                    )
                }
            }
            // The remaining fields go to create unchanged, so parsed JSON gets the same canonical,
            // time-window and conflict checks as typed input.
            return create(
                service,
                platform,
                provider,
                network,
                json.strictString("device_token_sha256"),
                json.strictString("owner_address"),
                json.strictString("owner_public_key_hex"),
                json.strictLong("identity_sequence"),
                json.strictLong("identity_updated_at_millis"),
                json.strictString("route_scope_sha256"),
                json.strictString("challenge_nonce"),
                json.strictLong("issued_at_millis"),
                json.strictLong("challenge_expires_at_millis"),
                routes
            )
        }
    }
}
