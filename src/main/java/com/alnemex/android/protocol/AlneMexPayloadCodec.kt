package com.alnemex.android.protocol

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Packs payload text as a prefixed, URL-safe Base64 of its raw-deflated UTF-8 bytes before it is
 * encrypted or put in a link. Text without the prefix is plain and passes through unchanged.
 */
object AlneMexPayloadCodec {
    private const val PREFIX = "z1:"
    private const val MAX_DECODED_BYTES = 1 shl 20

    fun encodeEnvelope(payload: String): String {
        val deflater = Deflater(Deflater.BEST_COMPRESSION, true)
        val packed = try {
            deflater.setInput(payload.toByteArray(StandardCharsets.UTF_8))
            deflater.finish()
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
            out.toByteArray()
        } finally {
            deflater.end()
        }
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(packed)
    }

    // Null when the text is not an envelope or does not inflate to complete UTF-8 text.
    fun decodeEnvelope(envelope: String): String? {
        val trimmed = envelope.trim()
        if (!trimmed.startsWith(PREFIX)) return null
        val packed = runCatching { Base64.getUrlDecoder().decode(trimmed.substring(PREFIX.length)) }.getOrNull()
            ?: return null
        val inflater = Inflater(true)
        return try {
            inflater.setInput(packed)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null
                out.write(buffer, 0, count)
                if (out.size() > MAX_DECODED_BYTES) return null
            }
            String(out.toByteArray(), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            null
        } finally {
            inflater.end()
        }
    }

    // The packed form is used only when it is shorter than the plain text.
    fun encodeIfNeeded(payload: String): String =
        encodeEnvelope(payload).takeIf { it.length < payload.length } ?: payload

    fun decodeIfNeeded(payload: String): String = decodeEnvelope(payload) ?: payload
}
