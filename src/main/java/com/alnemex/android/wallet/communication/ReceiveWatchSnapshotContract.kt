/*
 * Defines the canonical form of a receive-watch snapshot and the checks around it. It validates a
 * body, renders it as newline-separated key=value text, hashes that text, and builds the
 * domain-separated messages that the owner key and each route key sign. finalize joins a body with
 * signatures produced elsewhere, and parse rebuilds a snapshot from JSON and checks its stated
 * digest. The verify overloads recheck everything and call a signature checker supplied by the
 * caller. Every path goes through requireValidBody, so the digest is only computed over a body
 * that createBody reproduces exactly.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.protocol.Hashing
import com.alnemex.android.protocol.Hex
import java.security.MessageDigest
import org.json.JSONObject

internal object ReceiveWatchSnapshotContract {
    /**
     * Both domains prefix the same digest, so an owner signature cannot be reused as a route
     * signature, or the reverse.
     */
    const val ownerSignatureDomain = "ALNEMEX_RECEIVE_WATCH_OWNER_V1"
    const val routeSignatureDomain = "ALNEMEX_RECEIVE_WATCH_ROUTE_V1"
    private const val Sha256Bytes = 32
    private const val SignatureBytes = 64
    private const val MaximumRawTokenBytes = 2_048

    /**
     * parse requires the JSON key set to equal this set exactly, so a missing or extra field is
     * rejected. route_count in the canonical text is derived and is not a JSON field.
     */
    private val SignedSnapshotKeys = setOf(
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
        "unsigned_snapshot_sha256",
        "routes",
        "owner_signature_hex",
    )

    /**
     * Accepts only 1 to 2048 UTF-8 bytes, each in '!'..'~' (0x21 to 0x7E), so spaces and control
     * characters fail. Any non-ASCII character encodes to bytes that are negative as a Kotlin
     * Byte, so it fails too. Example: "ab-9" passes and "ab 9" does not.
     */
    fun hashDeviceToken(rawToken: String): String =
        rawToken.toByteArray(Charsets.UTF_8).let { bytes ->
            require(bytes.size in 1..MaximumRawTokenBytes && bytes.all { it in '!'.code.toByte()..'~'.code.toByte() }) {
                "Receive-watch device token is not safe canonical ASCII"
            }
            Hashing.sha256Hex(rawToken)
        }

    /**
     * This overload checks only the length and hashes the raw bytes with SHA-256, hex-encoded
     * through Hex.encode, with no character check.
     */
    fun hashDeviceToken(rawToken: ByteArray): String {
        require(rawToken.size in 1..MaximumRawTokenBytes) {
            "Receive-watch device token size is invalid"
        }
        return Hex.encode(MessageDigest.getInstance("SHA-256").digest(rawToken))
    }

    fun hashRouteScope(canonicalScope: String): String {
        require(canonicalScope.isNotEmpty()) { "Receive-watch route scope is empty" }
        return Hashing.sha256Hex(canonicalScope)
    }

    fun createBody(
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
        routes: List<ReceiveWatchRouteBody>,
    ): ReceiveWatchSnapshotBody = ReceiveWatchSnapshotBody.create(
        service = service,
        platform = platform,
        provider = provider,
        network = network,
        deviceTokenSha256 = deviceTokenSha256,
        ownerAddress = ownerAddress,
        ownerPublicKeyHex = ownerPublicKeyHex,
        identitySequence = identitySequence,
        identityUpdatedAtMillis = identityUpdatedAtMillis,
        routeScopeSha256 = routeScopeSha256,
        challengeNonce = challengeNonce,
        issuedAtMillis = issuedAtMillis,
        challengeExpiresAtMillis = challengeExpiresAtMillis,
        routes = routes,
    )

    /**
     * Rebuilds the body through createBody and requires the result to equal the input, so any
     * value that create would reject or change makes this throw. The value returned is the rebuilt
     * copy.
     */
    fun requireValidBody(body: ReceiveWatchSnapshotBody): ReceiveWatchSnapshotBody =
        createBody(
            service = body.service,
            platform = body.platform,
            provider = body.provider,
            network = body.network,
            deviceTokenSha256 = body.deviceTokenSha256,
            ownerAddress = body.ownerAddress,
            ownerPublicKeyHex = body.ownerPublicKeyHex,
            identitySequence = body.identitySequence,
            identityUpdatedAtMillis = body.identityUpdatedAtMillis,
            routeScopeSha256 = body.routeScopeSha256,
            challengeNonce = body.challengeNonce,
            issuedAtMillis = body.issuedAtMillis,
            challengeExpiresAtMillis = body.challengeExpiresAtMillis,
            routes = body.routes,
        ).also { require(it == body) { "Receive-watch body is not canonical" } }

    /**
     * The output has 16 header lines, then 5 lines per route in list order, joined with "\n" with
     * no trailing newline. Example: two routes give 16 + 10 = 26 lines, with every route.0 line
     * before any route.1 line.
     */
    fun canonicalUnsignedSnapshot(body: ReceiveWatchSnapshotBody): String {
        val value = requireValidBody(body)
        val lines = mutableListOf(
            "type=${value.type}",
            "algorithm=${value.algorithm}",
            "service=${value.service.wireValue}",
            "platform=${value.platform.wireValue}",
            "provider=${value.provider.wireValue}",
            "network=${value.network}",
            "device_token_sha256=${value.deviceTokenSha256}",
            "owner_address=${value.ownerAddress}",
            "owner_public_key_hex=${value.ownerPublicKeyHex}",
            "identity_sequence=${value.identitySequence}",
            "identity_updated_at_millis=${value.identityUpdatedAtMillis}",
            "route_scope_sha256=${value.routeScopeSha256}",
            "challenge_nonce=${value.challengeNonce}",
            "issued_at_millis=${value.issuedAtMillis}",
            "challenge_expires_at_millis=${value.challengeExpiresAtMillis}",
            "route_count=${value.routes.size}",
        )
        value.routes.forEachIndexed { index, route ->
            lines += "route.$index.source=${route.source.wireValue}"
            lines += "route.$index.address=${route.address}"
            lines += "route.$index.public_key_hex=${route.publicKeyHex}"
            lines += "route.$index.key_id=${route.keyId}"
            // A null grace time is written as an empty value, "route.0.grace_until_millis=", which
            // keeps null distinct from any number.
            lines += "route.$index.grace_until_millis=${route.graceUntilMillis ?: ""}"
        }
        return lines.joinToString("\n")
    }

    fun canonicalUnsignedSnapshotUtf8(body: ReceiveWatchSnapshotBody): ByteArray =
        canonicalUnsignedSnapshot(body).toByteArray(Charsets.UTF_8)

    /**
     * Owner and route messages, finalize, parse and verify all hash through this, so the digest
     * always covers canonical text from a validated body.
     */
    fun unsignedSnapshotSha256(body: ReceiveWatchSnapshotBody): String =
        Hashing.sha256Hex(canonicalUnsignedSnapshot(body))

    fun ownerSignableMessage(body: ReceiveWatchSnapshotBody): String =
        "$ownerSignatureDomain\n${unsignedSnapshotSha256(body)}"

    fun routeSignableMessage(body: ReceiveWatchSnapshotBody): String =
        "$routeSignatureDomain\n${unsignedSnapshotSha256(body)}"

    /**
     * Signatures are not checked cryptographically here, only their format and count.
     * routeSignaturesHex is matched to routes by index, so its order must follow body.routes.
     */
    fun finalize(
        body: ReceiveWatchSnapshotBody,
        ownerSignatureHex: String,
        routeSignaturesHex: List<String>,
    ): ReceiveWatchSnapshot {
        val validBody = requireValidBody(body)
        require(ownerSignatureHex.isLowerHex(SignatureBytes)) {
            "Receive-watch owner signature is not canonical"
        }
        // Because the sizes are equal, zip below pairs every route and drops none.
        require(routeSignaturesHex.size == validBody.routes.size) {
            "Receive-watch route signature count does not match"
        }
        val routes = validBody.routes.zip(routeSignaturesHex).map { (route, signature) ->
            ReceiveWatchSignedRoute.create(route, signature)
        }
        return ReceiveWatchSnapshot.create(
            body = validBody,
            unsignedSnapshotSha256 = unsignedSnapshotSha256(validBody),
            routes = routes,
            ownerSignatureHex = ownerSignatureHex,
        )
    }

    /**
     * Rebuilds the snapshot and checks its structure and digest only. Signatures are checked for
     * format, not verified; verify does that.
     */
    fun parse(json: JSONObject): ReceiveWatchSnapshot {
        require(json.strictKeySet() == SignedSnapshotKeys) {
            "Unexpected receive-watch snapshot field"
        }
        require(json.strictString("type") == "alnemex_receive_watch_snapshot_v1") {
            "Unsupported receive-watch type"
        }
        require(json.strictString("algorithm") == "schnorr-secp256k1-raw-v1") {
            "Unsupported receive-watch algorithm"
        }
        val service = ReceiveWatchService.fromWireValue(json.strictString("service"))
            ?: throw IllegalArgumentException("Unsupported receive-watch service")
        val platform = ReceiveWatchPlatform.fromWireValue(json.strictString("platform"))
            ?: throw IllegalArgumentException("Unsupported receive-watch platform")
        val provider = ReceiveWatchProvider.fromWireValue(json.strictString("provider"))
            ?: throw IllegalArgumentException("Unsupported receive-watch provider")
        val network = json.strictString("network")
        val routesJson = json.strictArray("routes")
        // Routes are parsed first, with the snapshot's network passed to each, because the body's
        // route list is taken from these signed routes.
        val signedRoutes = (0 until routesJson.length()).map { index ->
            ReceiveWatchSignedRoute.fromJson(routesJson.strictObject(index), network)
        }
        val body = createBody(
            service = service,
            platform = platform,
            provider = provider,
            network = network,
            deviceTokenSha256 = json.strictString("device_token_sha256"),
            ownerAddress = json.strictString("owner_address"),
            ownerPublicKeyHex = json.strictString("owner_public_key_hex"),
            identitySequence = json.strictLong("identity_sequence"),
            identityUpdatedAtMillis = json.strictLong("identity_updated_at_millis"),
            routeScopeSha256 = json.strictString("route_scope_sha256"),
            challengeNonce = json.strictString("challenge_nonce"),
            issuedAtMillis = json.strictLong("issued_at_millis"),
            challengeExpiresAtMillis = json.strictLong("challenge_expires_at_millis"),
            routes = signedRoutes.map { it.body },
        )
        val digest = json.strictString("unsigned_snapshot_sha256")
        require(digest.isLowerHex(Sha256Bytes)) {
            "Receive-watch snapshot digest is not canonical"
        }
        // The stated digest must match the one recomputed from the rebuilt body, so a field
        // changed after hashing is rejected here.
        require(digest.constantTimeEquals(unsignedSnapshotSha256(body))) {
            "Receive-watch snapshot digest does not match its body"
        }
        val ownerSignature = json.strictString("owner_signature_hex")
        require(ownerSignature.isLowerHex(SignatureBytes)) {
            "Receive-watch owner signature is not canonical"
        }
        return ReceiveWatchSnapshot.create(
            body = body,
            unsignedSnapshotSha256 = digest,
            routes = signedRoutes,
            ownerSignatureHex = ownerSignature,
        )
    }

    /**
     * verifyRawUtf8 receives the public key hex, the message and the signature hex, in that order.
     * runCatching turns every failed require or thrown exception into false.
     */
    fun verify(
        snapshot: ReceiveWatchSnapshot,
        verifyRawUtf8: (String, String, String) -> Boolean,
    ): Boolean = runCatching {
        val body = requireValidBody(snapshot.body)
        val expectedDigest = unsignedSnapshotSha256(body)
        require(snapshot.unsignedSnapshotSha256.isLowerHex(Sha256Bytes))
        require(snapshot.unsignedSnapshotSha256.constantTimeEquals(expectedDigest))
        require(snapshot.ownerSignatureHex.isLowerHex(SignatureBytes))
        // The signed routes must match the body's routes in content and order, so a reordered list
        // fails.
        require(snapshot.routes.map { it.body } == body.routes)
        // create runs here only for its validation. The result is discarded, and a failure throws
        // into runCatching.
        snapshot.routes.forEach { route ->
            ReceiveWatchSignedRoute.create(route.body, route.signatureHex)
        }
        // The owner check runs first, and && skips the route checks when it fails. all returns
        // true for an empty route list, so in that case only the owner signature decides.
        verifyRawUtf8(body.ownerPublicKeyHex, "$ownerSignatureDomain\n$expectedDigest", snapshot.ownerSignatureHex) &&
            "$routeSignatureDomain\n$expectedDigest".let { routeMessage ->
                snapshot.routes.all { route ->
                    verifyRawUtf8(route.publicKeyHex, routeMessage, route.signatureHex)
                }
            }
    }.getOrDefault(false)

    /**
     * Exceptions thrown by parse become false. The inner verify already maps its own failures to
     * false.
     */
    fun verify(
        json: JSONObject,
        verifyRawUtf8: (String, String, String) -> Boolean,
    ): Boolean = runCatching { verify(parse(json), verifyRawUtf8) }.getOrDefault(false)

    /**
     * Failures while decoding the encoded form also become false.
     */
    fun verify(
        encoded: String,
        verifyRawUtf8: (String, String, String) -> Boolean,
    ): Boolean = runCatching {
        verify(ReceiveWatchSnapshot.decode(encoded), verifyRawUtf8)
    }.getOrDefault(false)
}
