/*
 * Builds display names for outgoing media attachments and keeps the names in one batch distinct.
 * canonicalOutgoingName and replacingExtension clean a sender's name and end with
 * AlneMexRelayPayloadFileNamePolicy.normalizedDisplayName. A name that is missing or judged
 * generic by isGenericDisplayName is replaced with an "AlneMex-" name built from a formatted
 * timestamp, a six-character token and an extension taken from the name, the MIME type or a hint.
 * uniqueWithinBatch compares case-folded keys and appends "-2", "-3" and so on, keeping each name
 * within a 120-byte UTF-8 budget.
 */
package com.alnemex.android.chat

import com.alnemex.android.protocol.AlneMexChatPayload
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal object AlneMexMediaDisplayNamePolicy {
    /**
     * Fixing nowMillis, randomToken and timeZone makes the fallback name repeatable, which callers
     * and tests can use.
     */
    fun canonicalOutgoingName(
        candidateName: String?,
        mimeType: String?,
        extensionHintName: String? = null,
        nowMillis: Long = System.currentTimeMillis(),
        randomToken: String? = null,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): String {
        val sanitized = sanitizeCandidate(candidateName)
        // A sanitized name that is judged generic becomes null here, so control falls through to
        // the fallback path below.
        val cleaned = sanitized?.takeUnless(::isGenericDisplayName)
        if (cleaned != null) {
            // The extension comes first from the name itself, then from the MIME type, then from
            // the hint name.
            val extension = extensionFromName(cleaned)
                ?: extensionForMimeType(mimeType)
                ?: extensionFromName(extensionHintName)
            // An extension is appended only when the name lacks one, so "Report" with
            // application/pdf becomes "Report.pdf", while "notes.txt" is left unchanged.
            val name = if (extensionFromName(cleaned) == null && extension != null) {
                "$cleaned.$extension"
            } else {
                cleaned
            }
            return AlneMexRelayPayloadFileNamePolicy.normalizedDisplayName(name)
        }

        // The sender's name is generic, but its extension may still be worth keeping.
        val senderExtension = extensionFromName(sanitized)
        val hintExtension = extensionFromName(extensionHintName)
        val mimeExtension = extensionForMimeType(mimeType)
        // A generic name keeps its own extension when that extension fits the MIME type, so a
        // .jpeg file sent as image/jpeg stays jpeg instead of becoming jpg.
        if (senderExtension != null && isMimeCompatibleExtension(senderExtension, mimeType)) {
            return AlneMexRelayPayloadFileNamePolicy.normalizedDisplayName(
                uniqueFallbackName(senderExtension, nowMillis, randomToken, timeZone),
            )
        }

        // The order is: the MIME extension, then the sender's extension unless it is a placeholder
        // such as bin or tmp, then the hint, then the sender's placeholder as a last resort. If
        // all of these are null, the name gets no extension.
        val extension = mimeExtension
            ?: senderExtension.takeUnless { it in placeholderExtensions }
            ?: hintExtension
            ?: senderExtension
        return AlneMexRelayPayloadFileNamePolicy.normalizedDisplayName(
            uniqueFallbackName(extension, nowMillis, randomToken, timeZone),
        )
    }

    /**
     * The new extension is normalized first. If nothing usable remains, the MIME mapping is used,
     * and then "bin".
     */
    fun replacingExtension(
        candidateName: String?,
        extension: String,
        mimeType: String? = null,
        nowMillis: Long = System.currentTimeMillis(),
        randomToken: String? = null,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): String {
        val normalizedExtension = normalizedExtension(extension) ?: extensionForMimeType(mimeType) ?: "bin"
        val cleaned = sanitizeCandidate(candidateName)
        if (cleaned == null) {
            return AlneMexRelayPayloadFileNamePolicy.normalizedDisplayName(
                uniqueFallbackName(normalizedExtension, nowMillis, randomToken, timeZone),
            )
        }
        val stem = cleaned.substringBeforeLast('.', missingDelimiterValue = cleaned).trimEnd(*charArrayOf())
        // A name that is only an extension, such as ".jpg", leaves an empty stem, so replacing
        // with "png" gives "AlneMex.png".
        val safeStem = stem.ifBlank { "AlneMex" }
        return AlneMexRelayPayloadFileNamePolicy.normalizedDisplayName("$safeStem.$normalizedExtension")
    }

    /**
     * Always returns a fallback name. An unmapped MIME type gives a name with no extension.
     */
    fun newCameraName(
        mimeType: String,
        nowMillis: Long = System.currentTimeMillis(),
        randomToken: String? = null,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): String = uniqueFallbackName(
        extension = extensionForMimeType(mimeType),
        nowMillis = nowMillis,
        randomToken = randomToken,
        timeZone = timeZone,
    )

    /**
     * Output keeps the input's size and order. The first occurrence keeps its name, so
     * ["Photo.jpg", "photo.jpg"] becomes ["Photo.jpg", "photo-2.jpg"] because the keys are
     * compared case-insensitively.
     */
    fun uniqueWithinBatch(names: List<String>): List<String> {
        val seen = linkedSetOf<String>()
        return names.map { requestedName ->
            val base = sanitizeCandidate(requestedName) ?: requestedName.trim().ifBlank { "attachment" }
            val baseNFC = AlneMexRelayPayloadFileNamePolicy.normalizedDisplayName(base)
            var candidate = baseNFC
            var duplicateIndex = 2
            // Renamed candidates are registered too, so a later literal "a-2.txt" is itself
            // bumped. Each retry derives from baseNFC, giving "a-2.txt" and then "a-3.txt" rather
            // than "a-2-3.txt".
            while (!seen.add(collisionKey(candidate))) {
                candidate = duplicateName(baseNFC, duplicateIndex)
                duplicateIndex += 1
            }
            candidate
        }
    }

    /**
     * Names that cannot be sanitized count as generic.
     */
    internal fun isGenericDisplayName(name: String): Boolean {
        val cleaned = sanitizeCandidate(name) ?: return true
        if (AlneMexChatPayload.isProviderPlaceholderFileName(cleaned)) return true
        val stem = cleaned.substringBeforeLast('.', missingDelimiterValue = cleaned)
        // Any non-ASCII letter or digit in the stem marks the name as meaningful before any
        // pattern is checked.
        if (stem.any { it.code > 0x7F && it.isLetterOrDigit() }) return false
        val normalized = stem.lowercase(Locale.US)
        // Fixed patterns are checked against the lowercased stem, including stems that start with
        // com.android. or com.apple., and the bare stems tmp and temp.
        if (
            fullSizeProviderStem.matches(normalized) ||
            normalized.startsWith("com.android.") ||
            normalized.startsWith("com.apple.") ||
            providerDocumentStem.matches(normalized) ||
            opaqueUuidStem.matches(normalized) ||
            opaqueHexStem.matches(normalized) ||
            normalized == "tmp" ||
            normalized == "temp"
        ) return true

        val tokens = normalized
            .split(genericTokenSeparator)
            .filter(String::isNotBlank)
        // A stem that yields no tokens is treated as meaningful.
        if (tokens.isEmpty()) return false
        // For example, tokens ["alnemex", "photo", "3"] are generic because digit runs are
        // qualifiers, while ["alnemex", "trip"] are not. A "shared" name needs a kind from
        // sharedGenericKinds as its second token.
        return when (tokens.first()) {
            "alnemex" -> {
                val rest = tokens.drop(1)
                when {
                    rest.isEmpty() -> true
                    rest.firstOrNull { !it.isGenericQualifierToken() } == null -> true
                    rest.first() !in alnemexGenericRoots -> false
                    rest.drop(1).all { it.isGenericQualifierToken() || it in genericKindQualifiers } -> true
                    else -> false
                }
            }
            "shared" -> tokens.size >= 2 &&
                tokens[1] in sharedGenericKinds &&
                tokens.drop(2).all { it.isGenericQualifierToken() }
            else -> tokens.first() in bareGenericKinds &&
                tokens.drop(1).all { it.isGenericQualifierToken() }
        }
    }

    // Pure digit runs (counters) count as generic qualifiers too.
    private fun String.isGenericQualifierToken(): Boolean =
        all(Char::isDigit) || this in genericQualifiers

    /**
     * Strips everything up to the last slash or backslash, replaces invalidFileNameCharacters
     * matches with hyphens and collapses collapsedWhitespace matches into single spaces. A dot at
     * index 0 does not start an extension, so ".jpg" is kept whole. Returns null when the stem is
     * empty.
     */
    private fun sanitizeCandidate(value: String?): String? {
        val unpathed = value
            ?.trim()
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?: return null
        val cleaned = unpathed
            .replace(invalidFileNameCharacters, "-")
            .replace(collapsedWhitespace, " ")
            .trim()
        val extensionStart = cleaned.lastIndexOf('.')
        val hasExtension = extensionStart > 0 && extensionStart < cleaned.lastIndex
        val stem = (if (hasExtension) cleaned.substring(0, extensionStart) else cleaned).trim(*charArrayOf())
        if (stem.isEmpty()) return null
        if (hasExtension) {
            val extension = cleaned.substring(extensionStart + 1).trim(*charArrayOf())
            if (extension.isNotEmpty()) return "$stem.$extension"
        }
        return stem
    }

    /**
     * The timestamp is formatted in the given time zone. A token such as "AB-12" is normalized to
     * "ab1200", and a null extension leaves out the dot.
     */
    private fun uniqueFallbackName(
        extension: String?,
        nowMillis: Long,
        randomToken: String?,
        timeZone: TimeZone,
    ): String {
        val timestamp = SimpleDateFormat("", Locale.US).apply {
            this.timeZone = timeZone
        }.format(Date(nowMillis))
        val random = normalizedRandomToken(randomToken ?: newRandomToken())
        val normalizedExtension = normalizedExtension(extension)
        return buildString {
            append("AlneMex-")
            append(timestamp)
            append('-')
            append(random)
            if (normalizedExtension != null) {
                append('.')
                append(normalizedExtension)
            }
        }
    }

    private fun duplicateName(name: String, ordinal: Int): String {
        // The extension is the normalized one, so "Photo.JPG" becomes "Photo-2.jpg".
        val extension = extensionFromName(name)?.let { ".$it" }.orEmpty()
        val stem = if (extension.isNotEmpty()) {
            name.dropLast(extension.length)
        } else {
            name
        }.trimEnd(*charArrayOf())
        // For suffix "-2" and ".pdf", the limit is 120 - 2 - 4 = 114 bytes for the stem. It never
        // drops below 1.
        val suffix = "-$ordinal"
        // Keep the whole name within a 120-byte UTF-8 budget.
        val stemLimit = (
            120 -
                suffix.utf8ByteCount() -
                extension.utf8ByteCount()
            ).coerceAtLeast(1)
        // If truncation or trimming empties the stem, "AlneMex" is used in its place.
        val safeStem = truncateUtf8(stem, stemLimit).trimEnd(*charArrayOf()).ifEmpty { "AlneMex" }
        return "$safeStem$suffix$extension"
    }

    private fun String.utf8ByteCount(): Int = toByteArray(Charsets.UTF_8).size

    /**
     * Works by whole code points, so a surrogate pair is never split. With a 5-byte limit, "aé€"
     * costs 1 + 2 + 3 bytes and stops at "aé".
     */
    private fun truncateUtf8(value: String, maximumBytes: Int): String {
        if (maximumBytes <= 0) return ""
        val result = StringBuilder()
        var bytes = 0
        val codePoints = value.codePoints().iterator()
        while (codePoints.hasNext()) {
            val text = String(Character.toChars(codePoints.nextInt()))
            bytes += text.utf8ByteCount()
            if (bytes > maximumBytes) break
            result.append(text)
        }
        return result.toString()
    }

    /**
     * Unlike sanitizeCandidate, a leading dot counts here, so ".jpg" yields "jpg". A query or
     * fragment after the extension, as in "a.png?x=1", is cut off.
     */
    private fun extensionFromName(name: String?): String? {
        val cleaned = name
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\') ?: return null
        val extension = cleaned.substringAfterLast('.', missingDelimiterValue = "")
            .substringBefore('?')
            .substringBefore('#')
        if (extension.isEmpty() || extension == cleaned) return null
        return normalizedExtension(extension)
    }

    /**
     * Parameters after ';' and letter case are ignored, so "Image/PNG; q=1" maps to "png". A null
     * or unlisted type gives null.
     */
    private fun extensionForMimeType(mimeType: String?): String? =
        when (mimeType?.substringBefore(';')?.trim()?.lowercase(Locale.US)) {
            "application/pdf" -> "pdf"
            "application/zip" -> "zip"
            "audio/aac" -> ""
            "audio/flac" -> "flac"
            "audio/mp4", "audio/m4a", "audio/x-m4a" -> ""
            "audio/mpeg" -> ""
            "audio/ogg" -> "ogg"
            "audio/wav", "audio/x-wav" -> "wav"
            "image/avif" -> "avif"
            "image/gif" -> "gif"
            "image/heic" -> "heic"
            "image/heif" -> "heif"
            "image/jpeg", "image/jpg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> ""
            "text/csv" -> "csv"
            "text/plain" -> "txt"
            "video/3gpp" -> ""
            "video/3gpp2" -> ""
            "video/mp4", "video/x-m4v" -> ""
            "video/quicktime" -> ""
            "video/webm" -> ""
            "video/x-matroska" -> "mkv"
            else -> null
        }

    /**
     * Types without their own set accept only their single mapped extension. A null type accepts
     * nothing.
     */
    private fun isMimeCompatibleExtension(extension: String, mimeType: String?): Boolean {
        if (mimeType == null) return false
        val allowed = when (mimeType.substringBefore(';').trim().lowercase(Locale.US)) {
            "audio/mp4", "audio/m4a", "audio/x-m4a" -> setOf("", "")
            "image/heic" -> setOf("heic", "heics")
            "image/heif" -> setOf("heif", "heifs")
            "image/jpeg", "image/jpg" -> setOf("", "jpeg", "jpg")
            "video/mp4" -> setOf("", "")
            "video/quicktime" -> setOf("", "")
            else -> extensionForMimeType(mimeType)?.let(::setOf) ?: emptySet()
        }
        return extension in allowed
    }

    /**
     * " .Tar-GZ " becomes "targz". The result is capped at 12 characters, and an empty result
     * gives null.
     */
    private fun normalizedExtension(value: String?): String? {
        val cleaned = value
            ?.trim()
            ?.removePrefix(".")
            ?.lowercase(Locale.US)
            ?.filter(Char::isLetterOrDigit)
            ?.take(12)
        return cleaned?.takeIf(String::isNotEmpty)
    }

    private fun normalizedRandomToken(value: String): String =
        value
            .lowercase(Locale.US)
            .filter(Char::isLetterOrDigit)
            .take(6)
            .padEnd(6, '0')

    /**
     * Takes the first six hex characters of a random UUID.
     */
    private fun newRandomToken(): String =
        UUID.randomUUID().toString().replace("-", "").take(6)

    /**
     * Two names collide when their keys are equal after NFKD decomposition, removal of
     * combiningMarks matches and lowercasing.
     */
    private fun collisionKey(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKD)
            .replace(combiningMarks, "")
            .lowercase(Locale.US)

    private val invalidFileNameCharacters = Regex("")
    private val collapsedWhitespace = Regex("")
    private val combiningMarks = Regex("")
    private val genericTokenSeparator = Regex("")
    private val opaqueUuidStem = Regex("")
    private val opaqueHexStem = Regex("")
    /**
     * Matches stems such as "document-42", or "document_" followed by 16 to 128 hex characters.
     */
    private val providerDocumentStem = Regex("^document[-_](?:\\d+|[0-9a-f]{16,128})$")
    /**
     * Matches "fullsizerender" or "fullsizeoutput", optionally followed by separators and a
     * number, such as "fullsizerender 2".
     */
    private val fullSizeProviderStem = Regex("^fullsize(?:render|output)(?:[-_ ]*\\d+)?$")
    /**
     * Extensions that canonicalOutgoingName ranks below the hint name's extension.
     */
    private val placeholderExtensions = setOf("bin", "", "tmp")
    private val bareGenericKinds = setOf(
        "attachment", "camera", "document", "file", "image", "media", "photo",
        "picture", "scan", "untitled", "unknown", "video",
    )
    private val alnemexGenericRoots = setOf("camera", "image", "media", "photo", "picked", "shared", "video")
    private val sharedGenericKinds = setOf("audio", "document", "file", "image", "video")
    /**
     * Tokens that may follow an AlneMex root word and still leave the name generic.
     */
    private val genericKindQualifiers = bareGenericKinds + sharedGenericKinds
    private val genericQualifiers = setOf(
        "copy", "default", "", "high", "", "medium", "original", "shared", "standard",
    )
}
