/*
 * Converts chat message strings to and from structured payloads. `parse` tries the content as a
 * JSON object and branches on its lowercased "type": file references, replies, reactions, text,
 * relay notices, payments and internal messages each get their own branch, and anything else falls
 * back to plain text. Each branch yields a `ParsedAlneMexChatPayload` with a display text and a
 * payloadType label. The build functions write the JSON that `parse` reads back, and both sides
 * share the same normalizing helpers, so written and read values obey the same length, size and
 * range limits. Relay file references put their credentials into an encrypted envelope, and
 * parsing prefers the envelope's values over plain fields.
 */
package com.alnemex.android.protocol

import com.alnemex.android.i18n.alnemexText
import java.util.Base64
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state: every function works only on its arguments and on the constant tables
 * declared further down.
 */
object AlneMexChatPayload {
    /**
     * 48 * 1024 = 49152 raw bytes; Base64 in buildInlineFilePayload makes the "content" field
     * about a third larger, 65536 characters at the limit.
     */
    const val INLINE_FILE_MAX_BYTES: Int = 48 * 1_024

    /**
     * Keeps only the part after the last '/' or '\\', so "dir\\Holiday.png" becomes "Holiday.png".
     * Null, blank, or a value ending in a separator gives null, and so does a placeholder name
     * such as " /tmp/Source-copy.JPG ".
     */
    internal fun presentationFileName(value: String?): String? {
        val trimmed = value?.trim() ?: return null
        val fileName = trimmed
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .trim()
            .ifEmpty { null }
            ?: return null
        return fileName.takeUnless(::isProviderPlaceholderFileName)
    }

    /**
     * Applies the same path stripping as presentationFileName, then needs both a placeholder stem
     * and a listed image or video extension: "source_2.png" is true, while "sources.png",
     * "source.pdf" and a bare "source" are false.
     */
    internal fun isProviderPlaceholderFileName(value: String?): Boolean {
        val trimmed = value?.trim() ?: return false
        val fileName = trimmed
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .trim()
            .ifEmpty { null }
            ?: return false
        // With no dot, substringBeforeLast returns the whole name, so "source" becomes the stem
        // while the extension below is empty, and the result is false.
        val stem = fileName.substringBeforeLast('.', fileName).trim()
        if (!providerPlaceholderStem.matches(stem)) return false

        // Locale.US lowercasing lets "JPG" or "HEIC" match the lowercase extension set.
        val extension = fileName.substringAfterLast('.', "").trim().lowercase(Locale.US)
        return extension.isNotEmpty() && extension in providerPlaceholderVisualExtensions
    }

    /**
     * Any kind other than Image, Video or Audio (File, and also Text or Reply if passed) gets the
     * generic file label; for example Image with no caption and the file "beach.png" gives the
     * image label followed by ": beach.png".
     */
    internal fun attachmentDisplayText(
        kind: AlneMexChatPayloadKind,
        caption: String?,
        fileName: String?,
    ): String {
        // A caption wins over the file name; placeholder provider names (e.g. "source.jpg")
        // are skipped so only the media label remains.
        val label = when (kind) {
            AlneMexChatPayloadKind.Image -> alnemexText("Foto")
            AlneMexChatPayloadKind.Video -> alnemexText("Video")
            AlneMexChatPayloadKind.Audio -> alnemexText("Sprachnachricht")
            else -> alnemexText("Datei")
        }
        // A blank caption becomes null here, so the file name is used instead.
        val cleanCaption = caption?.trim()?.ifEmpty { null }
        val cleanFileName = presentationFileName(fileName)
        return when {
            cleanCaption != null -> "$label: $cleanCaption"
            cleanFileName != null -> "$label: $cleanFileName"
            else -> label
        }
    }

    /**
     * Never throws on malformed input: `raw` always keeps the untrimmed original, and only the
     * JSON form is trimmed before parsing.
     */
    fun parse(content: String): ParsedAlneMexChatPayload {
        val trimmed = content.trim()
        // Plain text, JSON arrays and broken JSON all fail here and come back as Text, with the
        // original content as display text.
        val json = runCatching { JSONObject(trimmed) }.getOrNull()
            ?: return ParsedAlneMexChatPayload(
                raw = content,
                type = null,
                kind = AlneMexChatPayloadKind.Text,
                displayText = content,
                payloadType = "text/plain",
            )

        // A missing key gives "" from optString, which becomes null. Lowercasing with Locale.ROOT
        // lets "Reply_V1" match the checks below.
        val rawType = json.optString("type")
            .trim()
            .lowercase(Locale.ROOT)
            .ifEmpty { null }

        // Relay references ("file_ref_v1") and inline files ("file", as written by
        // buildInlineFilePayload) share one parser.
        if (rawType == "file_ref_v1" || rawType == "file") {
            return parseFileReference(content, rawType, json)
        }

        if (rawType == "reply_v1") {
            // A blank reply text falls back to the localized reply label, so the display text is
            // never empty.
            val text = json.optString("text").trim().ifEmpty { alnemexText("Antwort") }
            // The target id is read from targetTxId, then target_tx_id, then target; the first
            // non-blank one is lowercased. Quoted fields pass through the same bounds used when
            // writing, so long values from other senders are cut to the same lengths.
            return ParsedAlneMexChatPayload(
                raw = content,
                type = rawType,
                kind = AlneMexChatPayloadKind.Reply,
                displayText = text,
                payloadType = "alnemex/reply",
                targetTxId = normalizedTxId(
                    json.optString("targetTxId")
                        .ifBlank { json.optString("target_tx_id") }
                        .ifBlank { json.optString("target") }
                ),
                targetAttachmentId = json.optString("targetAttachmentId").trim().ifEmpty { null },
                targetAttachmentIndex = json.optIntOrNull("targetAttachmentIndex"),
                targetAttachmentType = json.optString("targetAttachmentType").trim().ifEmpty { null },
                quotedText = boundedQuoteText(json.optString("quotedText")),
                quotedAttachmentKind = boundedQuoteKind(json.optString("quotedAttachmentKind")),
                quotedAttachmentName = boundedQuoteName(json.optString("quotedAttachmentName")),
                quotedSenderAddress = boundedQuoteSender(json.optString("quotedSenderAddress")),
                quotedCreatedAtMillis = json.optLongOrNull("quotedCreatedAtMillis")?.takeIf { it > 0L },
                quotedDurationSeconds = json.optDoubleOrNull("quotedDurationSeconds"),
                quotedThumbnailBase64 = boundedQuotedThumbnailBase64(json.optString("quotedThumbnailBase64")),
            )
        }

        if (rawType == "reaction_v1") {
            // An empty emoji still shows the reaction label, but reactionEmoji stays null. The
            // operation is read from "op", or from "action" when "op" is blank, and is lowercased.
            val emoji = json.optString("emoji").trim()
            return ParsedAlneMexChatPayload(
                raw = content,
                type = rawType,
                kind = AlneMexChatPayloadKind.Reaction,
                displayText = emoji.ifEmpty { alnemexText("Reaktion") },
                payloadType = "alnemex/reaction",
                targetTxId = normalizedTxId(
                    json.optString("targetTxId")
                        .ifBlank { json.optString("target_tx_id") }
                        .ifBlank { json.optString("target") }
                ),
                targetAttachmentId = json.optString("targetAttachmentId").trim().ifEmpty { null },
                targetAttachmentIndex = json.optIntOrNull("targetAttachmentIndex"),
                targetAttachmentType = json.optString("targetAttachmentType").trim().ifEmpty { null },
                reactionEmoji = emoji.ifEmpty { null },
                reactionOp = json.optString("op")
                    .ifBlank { json.optString("action") }
                    .trim()
                    .lowercase(Locale.ROOT)
                    .ifEmpty { null },
            )
        }

        if (rawType == "text_v1") {
            // Tries text, then body, then message. If all are blank, the whole raw JSON string
            // becomes the display text.
            val text = json.optString("text").trim()
                .ifBlank { json.optString("body").trim() }
                .ifBlank { json.optString("message").trim() }
                .ifEmpty { content }
            return ParsedAlneMexChatPayload(
                raw = content,
                type = rawType,
                kind = AlneMexChatPayloadKind.Text,
                displayText = text,
                payloadType = "text/plain",
            )
        }

        if (rawType == "relay_access_notice_v1") {
            // Falls back from relayName to baseURL and then to a localized default name before the
            // name is put into the notice text.
            val relayName = json.optString("relayName").trim()
                .ifBlank { json.optString("baseURL").trim() }
                .ifBlank { alnemexText("Datenserver") }
            return ParsedAlneMexChatPayload(
                raw = content,
                type = rawType,
                kind = AlneMexChatPayloadKind.Text,
                displayText = alnemexText("Datenserver geteilt: %s", relayName),
                payloadType = "alnemex/relay-access-notice",
            )
        }

        // Three spellings of the payment type lead to the same Payment kind.
        if (rawType == "payment" || rawType == "kasia/payment-v1" || rawType == "payment_v1") {
            // The amount is taken as written from the first non-blank of amount, amountKas and
            // amountSompi; no unit conversion happens.
            val amount = json.optString("amount").trim()
                .ifBlank { json.optString("amountKas").trim() }
                .ifBlank { json.optString("amountSompi").trim() }
            // A note equal to the amount, ignoring case, is dropped, so {"amount":"5","memo":"5"}
            // shows just "5" instead of "5 · 5".
            val message = json.optString("message").trim()
                .ifBlank { json.optString("note").trim() }
                .ifBlank { json.optString("memo").trim() }
                .takeIf { !it.equals(amount, ignoreCase = true) }
            // Blank parts are filtered, so "5" and "lunch" give "5 · lunch", and a payment with
            // neither gives an empty display text.
            return ParsedAlneMexChatPayload(
                raw = content,
                type = rawType,
                kind = AlneMexChatPayloadKind.Payment,
                displayText = listOfNotNull(amount, message)
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                payloadType = "alnemex/payment",
            )
        }

        // Besides the listed types, any type containing "receipt" is treated as internal. Internal
        // messages get an empty display text, and their text, body or message value is kept as
        // editedText.
        if (rawType != null && (rawType in internalPayloadTypes || rawType.contains("receipt"))) {
            // Same text/body/message chain as text_v1, but with no fallback to the raw content:
            // all blank gives a null editedText.
            val cleanText = json.optString("text").trim()
                .ifBlank { json.optString("body").trim() }
                .ifBlank { json.optString("message").trim() }
                .takeIf { it.isNotEmpty() }
            // The raw type is embedded in the label, for example "alnemex/internal-msg_edit_v1".
            // Because the earlier branches return first, types such as "reaction_v1" never reach
            // the receipt check.
            return ParsedAlneMexChatPayload(
                raw = content,
                type = rawType,
                kind = AlneMexChatPayloadKind.Internal,
                displayText = "",
                payloadType = "alnemex/internal-$rawType",
                targetTxId = normalizedTxId(
                    json.optString("targetTxId")
                        .ifBlank { json.optString("target_tx_id") }
                        .ifBlank { json.optString("target") }
                ),
                editedText = cleanText,
            )
        }

        // JSON with no type or an unknown type is shown as its raw JSON text.
        return ParsedAlneMexChatPayload(
            raw = content,
            type = rawType,
            kind = AlneMexChatPayloadKind.Text,
            displayText = content,
            payloadType = "text/plain",
        )
    }

    /**
     * Produces a "text_v1" object with the trimmed text, which parse reads back through its
     * text_v1 branch.
     */
    fun buildTextPayload(text: String): String =
        JSONObject()
            .put("type", "text_v1")
            .put("text", text.trim())
            .toString()

    fun buildInlineFilePayload(
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        caption: String? = null,
    ): String {
        // A blank name becomes "attachment" and a blank MIME type "application/octet-stream", so
        // parseFileReference always sees both fields.
        val safeName = fileName.trim().ifEmpty { "attachment" }
        val safeMime = mimeType.trim().lowercase(Locale.ROOT).ifEmpty { "application/octet-stream" }
        // Emptiness is checked before size; either require throws IllegalArgumentException with
        // its message.
        require(bytes.isNotEmpty()) { "Datei ist leer." }
        require(bytes.size <= INLINE_FILE_MAX_BYTES) {
            "Datei ist zu gross fuer den direkten Versand. Relay-Versand folgt als naechster Schritt."
        }
        // Keys match what parseFileReference reads: name, size, mimeType and content, which
        // becomes inlineContentBase64 there.
        val json = JSONObject()
            .put("type", "file")
            .put("name", safeName)
            .put("size", bytes.size)
            .put("mimeType", safeMime)
            .put("content", Base64.getEncoder().encodeToString(bytes))
        // A blank caption is left out, not written as "".
        caption?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("caption", it) }
        return json.toString()
    }

    /**
     * targetTxId is only trimmed here; parse lowercases it on read. Each optional quote field is
     * written only when it passes the same bound that parse applies.
     */
    fun buildReplyPayload(
        targetTxId: String,
        text: String,
        quotedText: String? = null,
        quotedAttachmentKind: String? = null,
        quotedAttachmentName: String? = null,
        quotedSenderAddress: String? = null,
        quotedCreatedAtMillis: Long? = null,
        quotedDurationSeconds: Double? = null,
        quotedThumbnailBase64: String? = null,
    ): String =
        JSONObject()
            .put("type", "reply_v1")
            .put("targetTxId", targetTxId.trim())
            .put("text", text.trim())
            .apply {
                boundedQuoteText(quotedText)?.let { put("quotedText", it) }
                boundedQuoteKind(quotedAttachmentKind)?.let { put("quotedAttachmentKind", it) }
                boundedQuoteName(quotedAttachmentName)?.let { put("quotedAttachmentName", it) }
                boundedQuoteSender(quotedSenderAddress)?.let { put("quotedSenderAddress", it) }
                // A creation time of 0 or less and a duration that is not finite or not positive
                // are left out.
                quotedCreatedAtMillis?.takeIf { it > 0L }?.let { put("quotedCreatedAtMillis", it) }
                quotedDurationSeconds
                    ?.takeIf { it.isFinite() && it > 0.0 }
                    ?.let { put("quotedDurationSeconds", it) }
                // An oversized or undecodable thumbnail is dropped entirely, not truncated.
                boundedQuotedThumbnailBase64(quotedThumbnailBase64)?.let { put("quotedThumbnailBase64", it) }
            }
            .toString()

    /**
     * Copies every field of the snapshot into buildReplyPayload, so the same bounds apply.
     */
    fun buildOutgoingReplyPayload(
        reference: AlneMexReplyReferenceSnapshot,
        text: String,
    ): String = buildReplyPayload(
        targetTxId = reference.targetTxId,
        text = text,
        quotedText = reference.quotedText,
        quotedAttachmentKind = reference.quotedAttachmentKind,
        quotedAttachmentName = reference.quotedAttachmentName,
        quotedSenderAddress = reference.quotedSenderAddress,
        quotedCreatedAtMillis = reference.quotedCreatedAtMillis,
        quotedDurationSeconds = reference.quotedDurationSeconds,
        quotedThumbnailBase64 = reference.quotedThumbnailBase64,
    )

    /**
     * Adds reply fields to an existing payload. The payload is returned unchanged when the
     * reference is null, the payload is not a JSON object, or the target id is blank.
     */
    fun withReplyReference(
        payload: String,
        reference: AlneMexReplyReferenceSnapshot?,
    ): String {
        if (reference == null) return payload
        val json = runCatching { JSONObject(payload) }.getOrNull() ?: return payload
        // The target id is lowercased here, unlike in buildReplyPayload, which only trims.
        val targetTxId = reference.targetTxId.trim().lowercase(Locale.ROOT).ifEmpty { null } ?: return payload
        json.put("targetTxId", targetTxId)
        // Keys that already exist are overwritten. A field whose bounded value is null keeps
        // whatever the payload already had.
        boundedQuoteText(reference.quotedText)?.let { json.put("quotedText", it) }
        boundedQuoteKind(reference.quotedAttachmentKind)?.let { json.put("quotedAttachmentKind", it) }
        boundedQuoteName(reference.quotedAttachmentName)?.let { json.put("quotedAttachmentName", it) }
        boundedQuoteSender(reference.quotedSenderAddress)?.let { json.put("quotedSenderAddress", it) }
        reference.quotedCreatedAtMillis?.takeIf { it > 0L }?.let { json.put("quotedCreatedAtMillis", it) }
        reference.quotedDurationSeconds
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?.let { json.put("quotedDurationSeconds", it) }
        // Removed first, so a thumbnail already in the payload never survives when the reference
        // has none or only an invalid one.
        json.remove("quotedThumbnailBase64")
        boundedQuotedThumbnailBase64(reference.quotedThumbnailBase64)?.let { json.put("quotedThumbnailBase64", it) }
        return json.toString()
    }

    /**
     * Delegates straight to withReplyReference with the same arguments.
     */
    fun withOutgoingReplyReference(
        payload: String,
        reference: AlneMexReplyReferenceSnapshot?,
    ): String = withReplyReference(payload, reference)

    /**
     * Optional fields are written only when non-blank. "op" is lowercased, and the attachment
     * index is written exactly as given.
     */
    fun buildReactionPayload(
        targetTxId: String,
        emoji: String,
        targetAttachmentId: String? = null,
        targetAttachmentIndex: Int? = null,
        targetAttachmentType: String? = null,
        operation: String? = null,
    ): String =
        JSONObject()
            .put("type", "reaction_v1")
            .put("targetTxId", targetTxId.trim())
            .put("emoji", emoji.trim())
            .apply {
                operation?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }?.let { put("op", it) }
                targetAttachmentId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("targetAttachmentId", it) }
                targetAttachmentIndex?.let { put("targetAttachmentIndex", it) }
                targetAttachmentType?.trim()?.takeIf { it.isNotEmpty() }?.let { put("targetAttachmentType", it) }
            }
            .toString()

    /**
     * Writes the id under both targetTxId and target_tx_id; parse's lookup chain reads either, and
     * "msg_delete_v1" is on the internal type list.
     */
    fun buildDeletePayload(targetTxId: String): String {
        val cleanTxId = targetTxId.trim().lowercase(Locale.ROOT)
        return JSONObject()
            .put("type", "msg_delete_v1")
            .put("targetTxId", cleanTxId)
            .put("target_tx_id", cleanTxId)
            .toString()
    }

    /**
     * Target, actor and edit time are each written under both camelCase and snake_case keys.
     * editedAtMillis is written as given, while a blank actor is left out.
     */
    fun buildEditPayload(
        targetTxId: String,
        text: String,
        actorAddress: String? = null,
        editedAtMillis: Long? = null,
    ): String {
        val cleanTxId = targetTxId.trim().lowercase(Locale.ROOT)
        return JSONObject()
            .put("type", "msg_edit_v1")
            .put("targetTxId", cleanTxId)
            .put("target_tx_id", cleanTxId)
            .put("text", text.trim())
            .apply {
                actorAddress?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    put("actorAddress", it)
                    put("actor_address", it)
                }
                editedAtMillis?.let {
                    put("editedAt", it)
                    put("edited_at", it)
                }
            }
            .toString()
    }

    /**
     * Always writes version 1. Blank optional fields are left out, and knsDomain is lowercased.
     */
    fun buildCapabilityProbePayload(
        senderAddress: String,
        recipientAddress: String,
        sentAtMillis: Long,
        displayName: String? = null,
        knsDomain: String? = null,
        reason: String? = null,
    ): String =
        JSONObject()
            .put("type", "alnemex_capability_probe_v1")
            .put("version", 1)
            .put("senderAddress", senderAddress.trim())
            .put("recipientAddress", recipientAddress.trim())
            .put("sentAt", sentAtMillis)
            .apply {
                displayName.cleanOrNull()?.let { put("displayName", it) }
                knsDomain.cleanOrNull()?.lowercase(Locale.ROOT)?.let { put("knsDomain", it) }
                reason.cleanOrNull()?.let { put("reason", it) }
            }
            .toString()

    /**
     * probeTxId is always present and becomes "" when null. The object is serialized through
     * AlneMexGroupsV2CanonicalJson.encode rather than toString.
     */
    fun buildCapabilityAckPayload(
        senderAddress: String,
        recipientAddress: String,
        probeTxId: String?,
        sentAtMillis: Long,
        displayName: String? = null,
        knsDomain: String? = null,
        reason: String? = null,
        capabilities: List<String> = emptyList(),
        capabilityInstanceId: String? = null,
        capabilityExpiresAtMillis: Long? = null,
    ): String =
        JSONObject()
            .put("type", "alnemex_capability_ack_v1")
            .put("version", 1)
            .put("senderAddress", senderAddress.trim())
            .put("recipientAddress", recipientAddress.trim())
            .put("probeTxId", probeTxId?.trim().orEmpty())
            .put("sentAt", sentAtMillis)
            .apply {
                displayName.cleanOrNull()?.let { put("displayName", it) }
                knsDomain.cleanOrNull()?.lowercase(Locale.ROOT)?.let { put("knsDomain", it) }
                reason.cleanOrNull()?.let { put("reason", it) }
                // Blank entries are dropped and the rest are lowercased, deduplicated and sorted:
                // ["Voice", " voice", "", "files"] gives ["files", "voice"].
                val normalizedCapabilities = capabilities
                    .mapNotNull { it.cleanOrNull()?.lowercase(Locale.ROOT) }
                    .distinct()
                    .sorted()
                // The instance id and expiry are written only when at least one capability
                // remains. The expiry is written only when it is later than sentAtMillis.
                if (normalizedCapabilities.isNotEmpty()) {
                    put("capabilities", JSONArray(normalizedCapabilities))
                    capabilityInstanceId.cleanOrNull()?.let { put("capabilityInstanceId", it) }
                    capabilityExpiresAtMillis
                        ?.takeIf { it > sentAtMillis }
                        ?.let { put("capabilityExpiresAt", it) }
                }
            }
            .let(AlneMexGroupsV2CanonicalJson::encode)

    /**
     * Relay credentials always go into the `credEnc_v1` envelope for [fileId]; plain
     * credential fields are only written when [includeLegacyRelayCredentials] is set.
     */
    fun buildRelayFileReferencePayload(
        fileId: String,
        fileName: String,
        sizeBytes: Int,
        mimeType: String,
        sha256Hex: String,
        fileExtension: String,
        createdAt: String,
        expiresAt: String,
        downloadUrl: String,
        keyBase64: String,
        relayUser: String? = null,
        relayPassword: String? = null,
        caption: String? = null,
        durationSeconds: Double? = null,
        waveformBars: List<Float>? = null,
        qualityTier: String? = null,
        includeLegacyRelayCredentials: Boolean = false,
    ): String {
        // A blank caption becomes "" and is skipped later. A duration that is not finite or not
        // positive becomes null and writes neither duration key.
        val cleanCaption = caption?.trim().orEmpty()
        val cleanDuration = durationSeconds?.takeIf { it.isFinite() && it > 0.0 }
        val cleanWaveform = normalizedWaveformBars(waveformBars)
        // The quality tier is lowercased, and a blank tier is left out.
        val cleanQualityTier = qualityTier?.trim()?.lowercase(Locale.ROOT)?.ifEmpty { null }
        return JSONObject()
            .put("type", "file_ref_v1")
            .put("fileId", fileId.trim())
            .put("name", fileName.trim().ifEmpty { "attachment" })
            .put("size", sizeBytes)
            .put("mimeType", mimeType.trim().lowercase(Locale.ROOT).ifEmpty { "application/octet-stream" })
            .put("sha256", sha256Hex.trim().lowercase(Locale.ROOT))
            .put("ext", fileExtension.trim().lowercase(Locale.ROOT))
            .put("createdAt", createdAt.trim())
            .put("expiresAt", expiresAt.trim())
            .put("downloadURL", downloadUrl.trim())
            .put("key", keyBase64.trim())
            .apply {
                if (cleanCaption.isNotEmpty()) put("caption", cleanCaption)
                // durationMs is truncated, not rounded: 2.3456 seconds gives 2345.
                cleanDuration?.let {
                    put("durationSeconds", it)
                    put("durationMs", (it * 1_000.0).toLong())
                }
                // After normalizing there are always 32 bars, so waveformSampleCount is 32
                // whenever this key is written.
                cleanWaveform?.let {
                    put("waveformBars", JSONArray(it))
                    put("waveformSampleCount", it.size)
                }
                cleanQualityTier?.let { put("qualityTier", it) }
                if (includeLegacyRelayCredentials) {
                    // Blank credentials are left out.
                    relayUser?.trim()?.ifEmpty { null }?.let { put("relayUser", it) }
                    relayPassword?.trim()?.ifEmpty { null }?.let { put("relayPassword", it) }
                }
                // The envelope always carries the download URL and the key, plus the user and
                // password when they are not blank, whether or not the legacy flag is set. fileId
                // is passed both here and to the decrypt call in parseFileReference.
                val credentialMap = buildMap {
                    put("downloadURL", downloadUrl)
                    put("key", keyBase64)
                    relayUser?.trim()?.ifEmpty { null }?.let { put("relayUser", it) }
                    relayPassword?.trim()?.ifEmpty { null }?.let { put("relayPassword", it) }
                }
                put("credEnc_v1", RelayPayloadCredentialCipher.encryptCredentialMap(credentialMap, fileId))
            }
            .toString()
    }

    /**
     * Reads plain credential fields under several alias names first, then tries the encrypted
     * envelope. Each credential resolves to the envelope value when present, else to the plain
     * value.
     */
    private fun parseFileReference(raw: String, rawType: String?, json: JSONObject): ParsedAlneMexChatPayload {
        val fileId = json.optString("fileId").trim().ifEmpty { null }
        val clearDownloadUrl = firstNonBlank(json, "downloadURL", "downloadUrl", "download_url", "url")
        val clearKey = firstNonBlank(json, "key", "fileKey", "encryptionKey")
        val clearRelayUser =
            firstNonBlank(json, "relayUser", "relayUsername", "username", "user", "sftpUser", "sftpUsername")
        val clearRelayPassword =
            firstNonBlank(json, "relayPassword", "relayPass", "password", "pass", "sftpPassword")
        // Decryption is tried only when fileId is non-blank and credEnc_v1 is a JSON object. Any
        // exception gives null, which leaves only the plain fields.
        val decoded = fileId
            ?.let { id -> json.optJSONObject("credEnc_v1")?.let { envelope ->
                runCatching { RelayPayloadCredentialCipher.decryptCredentialMap(envelope, id) }.getOrNull()
            } }
        val mimeType = json.optString("mimeType").trim().lowercase(Locale.ROOT).ifEmpty { null }
        val fileName = json.optString("name").trim().ifEmpty { null }
        val caption = json.optString("caption").trim().ifEmpty { null }
        // The kind is derived only from the MIME type, which is already lowercased here; a missing
        // MIME type gives File.
        val kind = mediaKind(mimeType)
        val displayText = attachmentDisplayText(kind, caption, fileName)

        // Values from the encrypted envelope take precedence over plain fields.
        return ParsedAlneMexChatPayload(
            raw = raw,
            type = rawType,
            kind = kind,
            displayText = displayText,
            payloadType = when (kind) {
                // The label follows the media kind, so Image, Video and Audio each get their own
                // label and anything else gets "alnemex/media-file".
                AlneMexChatPayloadKind.Image -> "alnemex/media-image"
                AlneMexChatPayloadKind.Video -> "alnemex/media-video"
                AlneMexChatPayloadKind.Audio -> "alnemex/media-audio"
                else -> "alnemex/media-file"
            },
            fileId = fileId,
            fileName = fileName,
            mimeType = mimeType,
            caption = caption,
            sizeBytes = json.optLongOrNull("size"),
            inlineContentBase64 = json.optString("content").trim().ifEmpty { null },
            downloadUrl = firstNonBlank(decoded, "downloadURL", "downloadUrl", "download_url", "url") ?: clearDownloadUrl,
            keyBase64 = firstNonBlank(decoded, "key", "fileKey", "encryptionKey") ?: clearKey,
            sha256Hex = json.optString("sha256").trim().lowercase(Locale.ROOT).ifEmpty { null },
            fileExtension = json.optString("ext").trim().lowercase(Locale.ROOT).ifEmpty { null },
            relayUser = firstNonBlank(decoded, "relayUser", "relayUsername", "username", "user", "sftpUser", "sftpUsername") ?: clearRelayUser,
            relayPassword = firstNonBlank(decoded, "relayPassword", "relayPass", "password", "pass", "sftpPassword") ?: clearRelayPassword,
            durationSeconds = json.optDoubleOrNull("durationSeconds")
                ?: json.optDoubleOrNull("durationMs")?.let { it / 1_000.0 },
            voiceWaveformBars = parseWaveformBars(json),
            qualityTier = json.optString("qualityTier").trim().lowercase(Locale.ROOT).ifEmpty { null },
            targetTxId = normalizedTxId(
                json.optString("targetTxId")
                    .ifBlank { json.optString("target_tx_id") }
                    .ifBlank { json.optString("target") }
            ),
            quotedText = boundedQuoteText(json.optString("quotedText")),
            quotedAttachmentKind = boundedQuoteKind(json.optString("quotedAttachmentKind")),
            quotedAttachmentName = boundedQuoteName(json.optString("quotedAttachmentName")),
            quotedSenderAddress = boundedQuoteSender(json.optString("quotedSenderAddress")),
            quotedCreatedAtMillis = json.optLongOrNull("quotedCreatedAtMillis")
                ?.takeIf { it > 0L },
            quotedDurationSeconds = json.optDoubleOrNull("quotedDurationSeconds"),
            quotedThumbnailBase64 = boundedQuotedThumbnailBase64(
                json.optString("quotedThumbnailBase64"),
            ),
        )
    }

    /**
     * Only the MIME prefix counts, so "image/x-unknown" is still Image. Callers lowercase first,
     * so "Image/PNG" arriving raw would become File.
     */
    private fun mediaKind(mimeType: String?): AlneMexChatPayloadKind = when {
        mimeType?.startsWith("image/") == true -> AlneMexChatPayloadKind.Image
        mimeType?.startsWith("video/") == true -> AlneMexChatPayloadKind.Video
        mimeType?.startsWith("audio/") == true -> AlneMexChatPayloadKind.Audio
        else -> AlneMexChatPayloadKind.File
    }

    /**
     * Trims and lowercases, and blank gives null, so "  ABC " and "abc" compare equal.
     */
    private fun normalizedTxId(value: String?): String? =
        value?.trim()?.lowercase(Locale.ROOT)?.ifEmpty { null }

    /**
     * Trimmed first, then cut to 220 characters; blank gives null.
     */
    private fun boundedQuoteText(value: String?): String? =
        value?.trim()?.take(220)?.ifEmpty { null }

    /**
     * Lowercased and cut to 32 characters.
     */
    private fun boundedQuoteKind(value: String?): String? =
        value?.trim()?.lowercase(Locale.ROOT)?.take(32)?.ifEmpty { null }

    /**
     * Cut to 160 characters after trimming.
     */
    private fun boundedQuoteName(value: String?): String? =
        value?.trim()?.take(160)?.ifEmpty { null }

    /**
     * Cut to 256 characters after trimming.
     */
    private fun boundedQuoteSender(value: String?): String? =
        value?.trim()?.take(256)?.ifEmpty { null }

    /**
     * 24 * 1024 = 24576 bytes after decoding.
     */
    const val QUOTED_THUMBNAIL_MAX_DECODED_BYTES: Int = 24 * 1_024
    /**
     * 32 * 1024 = 32768 encoded characters, checked before any decoding.
     */
    const val QUOTED_THUMBNAIL_MAX_BASE64_CHARS: Int = 32 * 1_024

    /**
     * Returns the trimmed input string itself, not a re-encoded one. Null, blank, too long,
     * undecodable, empty after decoding or over 24576 decoded bytes all give null.
     */
    private fun boundedQuotedThumbnailBase64(value: String?): String? {
        val encoded = value?.trim()?.ifEmpty { null } ?: return null
        // The length check comes first, so oversized strings are never decoded.
        if (encoded.length > QUOTED_THUMBNAIL_MAX_BASE64_CHARS) return null
        // java.util.Base64's basic decoder throws on characters outside its alphabet, such as line
        // breaks; runCatching turns that into null.
        val decoded = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull() ?: return null
        if (decoded.isEmpty() || decoded.size > QUOTED_THUMBNAIL_MAX_DECODED_BYTES) return null
        return encoded
    }

    /**
     * Matches "source" followed by any run of copy, original or digit parts, each with optional -,
     * _ or space separators: "source", "Source_copy 2", "source2" and "source-original" all match.
     */
    private val providerPlaceholderStem = Regex(
        pattern = """^source(?:[-_ ]*(?:copy|original|\d+))*$""",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * Only image and video extensions count, so a "source.pdf" keeps its name.
     */
    private val providerPlaceholderVisualExtensions = setOf(
        "3g2",
        "3gp",
        "avi",
        "avif",
        "bmp",
        "gif",
        "heic",
        "heics",
        "heif",
        "heifs",
        "jpe",
        "jpeg",
        "jpg",
        "m4v",
        "mkv",
        "mov",
        "mp4",
        "m2ts",
        "mpeg",
        "mpg",
        "mts",
        "png",
        "qt",
        "webm",
        "webp",
    )

    /**
     * Trims, and turns a null or blank string into null.
     */
    private fun String?.cleanOrNull(): String? =
        this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Returns the first key whose value is non-blank after trimming; a missing key reads as "" and
     * is skipped.
     */
    private fun firstNonBlank(json: JSONObject, vararg names: String): String? =
        names.firstNotNullOfOrNull { name ->
            json.optString(name).trim().takeIf { it.isNotEmpty() }
        }

    /**
     * Same lookup over the decrypted map; a null map gives null for every name.
     */
    private fun firstNonBlank(values: Map<String, String>?, vararg names: String): String? =
        names.firstNotNullOfOrNull { name ->
            values?.get(name)?.trim()?.takeIf { it.isNotEmpty() }
        }

    /**
     * The first key holding a JSON array wins even if all its entries are invalid; the result is
     * then null rather than a lookup of the next key.
     */
    private fun parseWaveformBars(json: JSONObject): List<Float>? {
        val keys = listOf("waveformBars", "waveform", "audioWaveform", "waveformSamples")
        val array = keys.firstNotNullOfOrNull { key -> json.optJSONArray(key) } ?: return null
        return buildList {
            // Reads at most 128 entries. Non-numeric entries read as NaN and are skipped, and the
            // rest are clamped to 0..1.
            for (index in 0 until array.length().coerceAtMost(128)) {
                val value = array.optDouble(index, Double.NaN)
                if (value.isFinite()) add(value.toFloat().coerceIn(0f, 1f))
            }
        }.takeIf { it.isNotEmpty() }
    }

    /**
     * Resamples any input length to 32 bars by linear interpolation. Non-finite values are dropped
     * and each level is raised to at least 0.12 before resampling.
     */
    private fun normalizedWaveformBars(waveformBars: List<Float>?): List<Float>? {
        val levels = waveformBars
            ?.filter(Float::isFinite)
            ?.map { it.coerceIn(minRelayReferenceWaveformLevel, 1f) }
            .orEmpty()
        if (levels.isEmpty()) return null
        // A single level is repeated 32 times.
        if (levels.size == 1) {
            return List(maxRelayReferenceWaveformBars) { compactWaveformLevel(levels.first()) }
        }
        // For [0.0, 1.0], clamped to [0.12, 1.0]: bar 0 is 0.12, bar 31 is 1.0, and bar 15 is at
        // position 15/31 ≈ 0.484, giving 0.12 * 0.516 + 1.0 * 0.484 ≈ 0.5458, which is stored as
        // 0.55.
        return List(maxRelayReferenceWaveformBars) { index ->
            val position = index.toFloat() / (maxRelayReferenceWaveformBars - 1).coerceAtLeast(1) *
                (levels.size - 1).coerceAtLeast(1)
            val lower = position.toInt().coerceIn(0, levels.lastIndex)
            val upper = (lower + 1).coerceAtMost(levels.lastIndex)
            val fraction = position - lower
            compactWaveformLevel(levels[lower] * (1f - fraction) + levels[upper] * fraction)
        }
    }

    /**
     * Clamps to 0.12..1 and rounds to two decimals: 0.05 becomes 0.12, and 0.5458 becomes 0.55.
     */
    private fun compactWaveformLevel(value: Float): Float =
        (value.coerceIn(minRelayReferenceWaveformLevel, 1f) * 100f).roundToInt() / 100f

    /**
     * Fixed bar count written into relay references.
     */
    private const val maxRelayReferenceWaveformBars = 32

    /**
     * Lowest level any written bar can have.
     */
    private const val minRelayReferenceWaveformLevel = 0.12f

    /**
     * A missing key, JSON null, or a value that getLong cannot read gives null instead of
     * throwing.
     */
    private fun JSONObject.optLongOrNull(name: String): Long? =
        if (!has(name) || isNull(name)) null else runCatching { getLong(name) }.getOrNull()

    /**
     * Same pattern as optLongOrNull, using getInt.
     */
    private fun JSONObject.optIntOrNull(name: String): Int? =
        if (!has(name) || isNull(name)) null else runCatching { getInt(name) }.getOrNull()

    /**
     * Also discards non-finite values and values of 0 or less, so a duration of 0 reads as absent.
     */
    private fun JSONObject.optDoubleOrNull(name: String): Double? =
        if (!has(name) || isNull(name)) null
        else runCatching { getDouble(name) }
            .getOrNull()
            ?.takeIf { it.isFinite() && it > 0.0 }

    /**
     * Types hidden from the chat display; parse checks this list only after its dedicated branches
     * have returned.
     */
    private val internalPayloadTypes =
        setOf(
            "relay_receipt_v1",
            "relay_file_receipt_v1",
            "file_receipt_v1",
            "seen_receipt_v1",
            "msg_delete_v1",
            "message_delete_v1",
            "msg_delete_ack_v1",
            "message_delete_ack_v1",
            "msg_edit_v1",
            "message_edit_v1",
            "profile_avatar_v1",
            "profile_avatar_hint_v2",
            "profile_avatar_request_v2",
            "profile_avatar_response_v2",
            "translation_request_v1",
            "translation_result_v1",
            "alnemex_capability_probe_v1",
            "alnemex_capability_ack_v1",
            "app_open_activity_v1",
            "ai_chat_init_v1",
            "contact_request_v1",
            "contact_request_open_v1",
            "contact_request_response_v1",
            "contact_request_retract_v1",
            "contact_request_quarantine_ack_v1",
            "contact_request_hint_v1",
            "fast_contact_invite_bootstrap_ack",
        )
}
