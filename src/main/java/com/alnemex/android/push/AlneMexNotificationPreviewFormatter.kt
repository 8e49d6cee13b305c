/*
 * Builds the body line of a chat notification from a parsed payload and the user's preview mode.
 * Detailed shows the text, caption or file name where there is one; TypeAndReaction names only the
 * kind of message; Hidden always gives one fixed line. Reactions are worded the same in both
 * non-hidden modes, emoji included. Internal payloads give null in both of those modes. Every
 * visible string goes through alnemexText, with German source text and placeholder arguments.
 */
package com.alnemex.android.push

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

object AlneMexNotificationPreviewFormatter {
    fun body(
        parsed: ParsedAlneMexChatPayload,
        mode: AlneMexNotificationPreviewMode,
    ): String? = when (mode) {
        // Detailed is the only mode that puts user content such as message text, captions or file
        // names into the notification.
        AlneMexNotificationPreviewMode.Detailed -> detailedBody(parsed)
        AlneMexNotificationPreviewMode.TypeAndReaction -> typeBody(parsed)
        // Hidden ignores the payload entirely, so even Internal payloads get this generic line
        // here rather than null.
        AlneMexNotificationPreviewMode.Hidden -> alnemexText("Neue AlneMex-Nachricht")
    }

    private fun detailedBody(parsed: ParsedAlneMexChatPayload): String? = when (parsed.kind) {
        // Text that is null, empty or only whitespace falls back to the generic line, so a message
        // of "   " never shows an empty body.
        AlneMexChatPayloadKind.Text -> cleanPreviewText(parsed.displayText)
            ?: alnemexText("Textnachricht erhalten")

        // A reply "  ok " becomes "Antwort erhalten: ok" after trimming. Without usable text it
        // falls back to the plain line.
        AlneMexChatPayloadKind.Reply ->
            cleanPreviewText(parsed.displayText)?.let { alnemexText("Antwort erhalten: %s", it) }
                ?: alnemexText("Antwort erhalten")

        AlneMexChatPayloadKind.Reaction -> reactionBody(parsed)
        AlneMexChatPayloadKind.Image -> mediaBody(
            label = alnemexText("Foto"),
            detail = parsed.caption,
        )
        AlneMexChatPayloadKind.Video -> mediaBody(
            label = alnemexText("Video"),
            detail = parsed.caption,
        )
        AlneMexChatPayloadKind.Audio -> alnemexText("Sprachnachricht erhalten")
        // The file detail prefers a non-blank caption and otherwise uses presentationFileName. For
        // example, caption "  " with name "a.pdf" gives label PDF and detail "a.pdf", and
        // mediaBody trims that name again.
        AlneMexChatPayloadKind.File -> mediaBody(
            label = fileLabel(parsed),
            detail = cleanPreviewText(parsed.caption) ?: parsed.presentationFileName,
        )
        AlneMexChatPayloadKind.Payment -> alnemexText("Zahlung erhalten")
        // Returns null rather than a string, so this body has no text for internal payloads.
        AlneMexChatPayloadKind.Internal -> null
    }

    private fun typeBody(parsed: ParsedAlneMexChatPayload): String? = when (parsed.kind) {
        AlneMexChatPayloadKind.Text -> alnemexText("Textnachricht erhalten")
        AlneMexChatPayloadKind.Reply -> alnemexText("Antwort erhalten")
        AlneMexChatPayloadKind.Reaction -> reactionBody(parsed)
        AlneMexChatPayloadKind.Image -> alnemexText("%s erhalten", alnemexText("Foto"))
        AlneMexChatPayloadKind.Video -> alnemexText("%s erhalten", alnemexText("Video"))
        AlneMexChatPayloadKind.Audio -> alnemexText("Sprachnachricht erhalten")
        AlneMexChatPayloadKind.File -> alnemexText("%s erhalten", fileLabel(parsed))
        AlneMexChatPayloadKind.Payment -> alnemexText("Zahlung erhalten")
        AlneMexChatPayloadKind.Internal -> null
    }

    private fun reactionBody(parsed: ParsedAlneMexChatPayload): String {
        // A missing or blank reaction emoji defaults to 🙂, so the sentence always has something in
        // its first slot.
        val emoji = cleanPreviewText(parsed.reactionEmoji) ?: "🙂"
        val target = reactionTargetLabel(parsed.targetAttachmentType)
        return alnemexText("Hat %s auf %s reagiert", emoji, target)
    }

    /**
     * Any one of the three checks is enough to call the file a PDF, each ignoring case. A null
     * fileName fails the third check through the == true comparison instead of throwing.
     */
    private fun fileLabel(parsed: ParsedAlneMexChatPayload): String =
        if (parsed.mimeType.equals("application/pdf", ignoreCase = true) ||
            parsed.fileExtension.equals("pdf", ignoreCase = true) ||
            parsed.fileName?.endsWith(".pdf", ignoreCase = true) == true
        ) {
            alnemexText("PDF")
        } else {
            alnemexText("Datei")
        }

    private fun mediaBody(label: String, detail: String?): String =
        cleanPreviewText(detail)?.let { alnemexText("%s erhalten: %s", label, it) }
            ?: alnemexText("%s erhalten", label)

    /**
     * The type is trimmed and lowercased before matching, so " Image_V1 " maps to "ein Foto". Null
     * or unknown values get the neutral "eine Nachricht". PDF types are worded as "eine Datei"
     * here, not as PDF.
     */
    private fun reactionTargetLabel(value: String?): String =
        when (value?.trim()?.lowercase()) {
            "image_v1" -> alnemexText("ein Foto")
            "video_v1" -> alnemexText("ein Video")
            "audio_v1" -> alnemexText("eine Sprachnachricht")
            "voice_v1" -> alnemexText("eine Sprachnachricht")
            "media_image_v1" -> alnemexText("ein Foto")
            "media_video_v1" -> alnemexText("ein Video")
            "media_audio_v1" -> alnemexText("eine Sprachnachricht")
            "pdf_v1" -> alnemexText("eine Datei")
            "photo" -> alnemexText("ein Foto")
            "foto" -> alnemexText("ein Foto")
            "video" -> alnemexText("ein Video")
            "audio" -> alnemexText("eine Sprachnachricht")
            "voice" -> alnemexText("eine Sprachnachricht")
            "file" -> alnemexText("eine Datei")
            "pdf" -> alnemexText("eine Datei")
            "image" -> alnemexText("ein Foto")
            else -> alnemexText("eine Nachricht")
        }
}

/**
 * Gives the trimmed text, or null for null, empty or whitespace-only input, so callers can fall
 * back to a generic line with ?:.
 */
private fun cleanPreviewText(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() }
