/*
 * Turns a raw Kasia transport payload into a decrypted result, or null when it cannot.
 * parseTransport supplies the type, alias and body; the body becomes a hex ciphertext according to
 * its type, the native core decrypts it with the private key, and a missing alias is looked up in
 * the decrypted JSON. Decoding, decryption and alias-parsing failures give null rather than
 * exceptions.
 */
package com.alnemex.android.protocol

import com.alnemex.android.core.NativeAlneMexCore
import java.util.Base64
import org.json.JSONObject

object KasiaPayloadDecryptor {
    fun decrypt(
        privateKeyHex: String,
        payload: String?,
    ): DecryptedKasiaPayload? {
        val transport = KasiaPayload.parseTransport(payload)
        val body = transport.body?.trim().orEmpty()
        if (body.isEmpty()) {
            return null
        }

        val encryptedHex =
            when (transport.type) {
                // Contextual messages carry Base64 bodies; every other type must already be hex,
                // or the payload is dropped.
                KasiaPayloadType.ContextualMessage -> base64ToHexOrNull(body)
                KasiaPayloadType.Handshake,
                KasiaPayloadType.Payment,
                KasiaPayloadType.SelfStash,
                KasiaPayloadType.Unknown,
                -> body.takeIf(::isLikelyHex)
            } ?: return null

        val plaintext =
            runCatching {
                // Exceptions from the native call become null, and a blank plaintext is treated as
                // a failure too.
                NativeAlneMexCore.decryptKasiaUtf8Hex(privateKeyHex, encryptedHex)
            }.getOrNull()
        if (plaintext.isNullOrBlank()) {
            return null
        }

        // A non-blank transport alias wins; the fallback parses the raw plaintext, before
        // decodeIfNeeded runs.
        val alias =
            transport.alias
                ?.takeIf(String::isNotBlank)
                ?: extractHandshakeAlias(plaintext)

        return DecryptedKasiaPayload(
            type = transport.type,
            alias = alias,
            plaintext = AlneMexPayloadCodec.decodeIfNeeded(plaintext),
        )
    }

    private fun extractHandshakeAlias(json: String): String? =
        runCatching {
            val root = JSONObject(json)
            root.optNullableString("alias")
                ?: root.optNullableString("displayName")
                ?: root.optNullableString("display_name")
        }.getOrNull()?.takeIf(String::isNotBlank)

    // Falls back to the URL-safe alphabet when standard Base64 decoding fails.
    private fun base64ToHexOrNull(value: String): String? =
        runCatching {
            Hex.encode(Base64.getDecoder().decode(paddedBase64(value)))
        }.getOrNull()
            ?: runCatching {
                Hex.encode(Base64.getUrlDecoder().decode(paddedBase64(value)))
            }.getOrNull()

    private fun paddedBase64(value: String): String {
        val trimmed = value.trim()
        // Pads to a multiple of four: length 6 gives (4 - 2) % 4 = 2 '=' signs, length 8 gives 0.
        val paddingNeeded = (4 - (trimmed.length % 4)) % 4
        return trimmed + "=".repeat(paddingNeeded)
    }

    private fun isLikelyHex(value: String): Boolean {
        val normalized = value.trim().lowercase()
        return normalized.isNotEmpty() &&
            normalized.length % 2 == 0 &&
            normalized.all { ch -> ch in '0'..'9' || ch in 'a'..'f' }
    }

    private fun JSONObject.optNullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).trim().takeIf(String::isNotEmpty)
}
