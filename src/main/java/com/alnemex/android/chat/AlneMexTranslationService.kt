/*
 * Translates chat text through an HTTP service and signs each request with the caller's wallet.
 * translate runs on Dispatchers.IO. It trims the text, returns it unchanged if the bypass policy
 * matches, and otherwise validates the input. It then builds a request map, turns it into a
 * key-sorted JSON string with canonicalJson, and has signer sign that string. That string and the
 * signature are POSTed as one JSON body. The response becomes an AlneMexTranslationResult, and
 * every failure is raised as AlneMexTranslationException.
 */
package com.alnemex.android.chat

import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class AlneMexTranslationService {
    suspend fun translate(
        text: String,
        targetLanguageCode: String,
        sourceLanguageCode: String?,
        settings: ChatTranslationSettings,
        wallet: WalletSummary,
        signer: (String) -> String?
    ): AlneMexTranslationResult = withContext(Dispatchers.IO) {
        val normalizedText = text.trim()
        // The bypass check runs before any validation, so bypassed text never fails for a missing
        // target language or an unsupported transport mode.
        if (AlneMexTranslationBypassPolicy.shouldBypass(normalizedText)) {
            return@withContext AlneMexTranslationResult(
                translatedText = normalizedText,
                detectedSourceLanguageCode = null,
                provider = null,
                model = null,
                wasBypassed = true
            )
        }

        val targetLanguage = targetLanguageCode.normalizedLanguageCodeOrNull()
            ?: throw AlneMexTranslationException("Zielsprache fehlt.")
        if (normalizedText.isBlank()) throw AlneMexTranslationException("Text fehlt.")
        // Only this one transport mode is implemented, and any other setting fails before a
        // signature is requested.
        if (settings.transportMode != ChatTranslationTransportMode.GrokService) {
            throw AlneMexTranslationException("OpenClaw Privacy wird im Android-Client noch vorbereitet.")
        }

        val requestId = "translation-${UUID.randomUUID().toString().lowercase()}"
        // Address and public key are trimmed and lowercased so the signed string does not vary
        // with input casing. filterValues drops a null source language, so that key is left out
        // entirely rather than sent as null.
        val request = linkedMapOf<String, Any?>(
            "network" to wallet.network.wireName,
            "requestId" to requestId,
            "senderAddress" to wallet.address.trim().lowercase(),
            "senderPublicKey" to wallet.publicKeyHex.trim().lowercase(),
            "sourceLanguageCode" to sourceLanguageCode.normalizedLanguageCodeOrNull(),
            "targetLanguageCode" to targetLanguage,
            "text" to normalizedText,
            "type" to "translation_direct_request_v1",
            "version" to 1
        ).filterValues { it != null }
        // The exact string that is signed is sent again as signableMessage, so the signed bytes
        // and the transmitted bytes are identical.
        val signableMessage = canonicalJson(request)
        // A null from signer aborts before any network connection is opened.
        val signature = signer(signableMessage) ?: throw AlneMexTranslationException(
            "Wallet kann Uebersetzungsanfrage nicht signieren."
        )
        val body = JSONObject()
            .put("signableMessage", signableMessage)
            .put("signature", signature)
            .put("signatureMode", "raw_utf8")
            .toString()

        val connection = URL(settings.serviceUrl.trim()).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Timeouts are in milliseconds: 15 s to connect and 55 s to wait for response data.
        connection.connectTimeout = 15_000
        connection.readTimeout = 55_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        try {
            // The use block closes the output stream before responseCode is read.
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }
            val responseCode = connection.responseCode
            val responseText = if (responseCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                // errorStream can be null, and orEmpty then turns it into an empty string.
                connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            // The server's error body becomes the message. For example, a 502 with an empty body
            // yields the fallback text ending in HTTP 502.
            if (responseCode !in 200..299) {
                throw AlneMexTranslationException(
                    responseText.ifBlank { "Uebersetzung fehlgeschlagen: HTTP $responseCode" }
                )
            }
            val json = JSONObject(responseText)
            // optString returns an empty string for missing keys, and takeIf then turns blank
            // provider or model values into null.
            val translatedText = json.optString("translatedText").trim()
            if (translatedText.isBlank()) throw AlneMexTranslationException(
                "Uebersetzung lieferte keinen Text."
            )
            return@withContext AlneMexTranslationResult(
                translatedText = translatedText,
                detectedSourceLanguageCode = json.optString("detectedSourceLanguageCode").normalizedLanguageCodeOrNull(),
                provider = json.optString("provider").takeIf { it.isNotBlank() },
                model = json.optString("model").takeIf { it.isNotBlank() }
            )
        } finally {
            // Runs on success and on every thrown exception.
            connection.disconnect()
        }
    }

    /**
     * Keys are inserted in sorted order. Numbers and booleans keep their JSON types, other values
     * are stringified, and nulls are skipped.
     */
    private fun canonicalJson(values: Map<String, Any?>): String =
        JSONObject().also { json ->
            values.toSortedMap().forEach { (key, value) ->
                when (value) {
                    null -> Unit
                    is Number -> json.put(key, value)
                    is Boolean -> json.put(key, value)
                    else -> json.put(key, value.toString())
                }
            }
        }.toString()
}
