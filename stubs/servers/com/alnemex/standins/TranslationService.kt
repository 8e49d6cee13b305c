package com.alnemex.standins

/*
 * Stand-in for the translation service (https://translation-service.example/api/translation/v1/translate),
 * as chat/AlneMexTranslationService calls it. It checks the signed request (raw UTF-8 Schnorr over
 * signableMessage by senderPublicKey, the key of senderAddress, a fresh requestId) and answers it.
 * No translation model runs on this machine: the text comes back unchanged, with provider "stand-in"
 * and model "identity", so the app's path runs end to end and says who answered.
 */

import org.json.JSONObject

class TranslationService : JsonService() {
    private val requestIds = HashSet<String>()

    override fun route(request: StandInRequest): StandInResponse {
        if ("${request.method} ${request.path}" != "POST /api/translation/v1/translate") notFound()
        val body = request.json
        if (body.optString("signatureMode") != "raw_utf8") refuse(400, "signatureMode must be raw_utf8", "bad_mode")
        val signable = body.text("signableMessage")
        val message = runCatching { JSONObject(signable) }.getOrElse { refuse(400, "signableMessage is not JSON", "bad_message") }
        if (message.optString("type") != "translation_direct_request_v1") refuse(400, "unknown request type", "bad_type")
        val key = message.text("senderPublicKey")
        if (!ServiceSignatures.verifyRawUtf8(key, signable, body.text("signature"))) refuse(401, "signature does not verify", "bad_signature")
        KaspaAddressKeys.schnorrKeyHex(message.text("senderAddress"))?.let { if (it != key.takeLast(64).lowercase()) refuse(401, "senderPublicKey is not the key of senderAddress", "key_mismatch") }
        if (!requestIds.add(message.text("requestId"))) refuse(409, "requestId already used", "replay")
        val text = message.text("text")
        if (text.length > 5000) refuse(413, "text too long", "too_long")
        return ok(JSONObject().put("translatedText", text).put("detectedSourceLanguageCode", message.optString("sourceLanguageCode").ifBlank { "und" })
            .put("targetLanguageCode", message.text("targetLanguageCode")).put("provider", "stand-in").put("model", "identity"))
    }
}
