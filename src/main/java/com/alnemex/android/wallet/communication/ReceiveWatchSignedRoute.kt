/*
 * Wraps a receive-watch route body with a 64-byte signature given as lowercase hex, and checks
 * that signature's form whenever a route is built. fromJson reads the source first, because the
 * source decides whether grace_until_millis may appear. It then rejects any missing or extra key
 * and rebuilds an unsigned object from the individually read fields. That object goes to
 * ReceiveWatchRouteBody.fromJson with the network, and create then checks the signature. toJson
 * reverses the process by adding signature_hex to the body's own JSON.
 */
package com.alnemex.android.wallet.communication

import org.json.JSONObject

internal data class ReceiveWatchSignedRoute private constructor(
    val body: ReceiveWatchRouteBody,
    val signatureHex: String
) {
    val source: WalletReceiveRouteMirrorSource get() = body.source
    val address: String get() = body.address
    val publicKeyHex: String get() = body.publicKeyHex
    val keyId: String get() = body.keyId
    val graceUntilMillis: Long? get() = body.graceUntilMillis

    fun toJson(): JSONObject = body.toJson().put("signature_hex", signatureHex)

    companion object {
        private const val SignatureBytes = 64

        internal fun create(
            body: ReceiveWatchRouteBody,
            signatureHex: String
        ): ReceiveWatchSignedRoute {
            // The signature must be exactly 128 lowercase hex characters, which is 64 bytes, so
            // uppercase digits or a prefix fail. Only the form is checked here, not whether the
            // signature matches the body.
            require(signatureHex.isLowerHex(SignatureBytes)) {
                "Receive-watch route signature is not canonical"
            }
            return ReceiveWatchSignedRoute(body, signatureHex)
        }

        internal fun fromJson(
            json: JSONObject,
            network: String
        ): ReceiveWatchSignedRoute {
            val source = WalletReceiveRouteMirrorSource.fromWireValue(
                json.strictString("source")
            ) ?: throw IllegalArgumentException("Invalid receive-watch route source")
            // Expected keys are the body's unsigned keys plus signature_hex, with
            // grace_until_millis only for the Grace source. A grace field on any other source
            // therefore fails the exact-set check below.
            val keys = ReceiveWatchRouteBody.unsignedRouteKeys +
                "signature_hex" +
                (
                    if (source == WalletReceiveRouteMirrorSource.Grace) {
                        setOf("grace_until_millis")
                    } else {
                        emptySet()
                    }
                    )
            require(json.strictKeySet() == keys) {
                "Unexpected signed receive-watch route field"
            }
            // The body parser receives only the rebuilt fields, never signature_hex.
            val unsigned = JSONObject()
                .put("source", source.wireValue)
                .put("address", json.strictString("address"))
                .put("public_key_hex", json.strictString("public_key_hex"))
                .put("key_id", json.strictString("key_id"))
                .apply {
                    if (source == WalletReceiveRouteMirrorSource.Grace) {
                        // strictLong accepts only integral JSON numbers, so a fractional or quoted
                        // value throws here.
                        put("grace_until_millis", json.strictLong("grace_until_millis"))
                    }
                }
            return create(
                body = ReceiveWatchRouteBody.fromJson(unsigned, network),
                signatureHex = json.strictString("signature_hex")
            )
        }
    }
}
