/*
 * Normalizes diagnostic log fields before storage. Short tokens are trimmed and length-capped,
 * with fallbacks. Free-text details have secret key/value pairs masked before the
 * whitespacePattern replacement and a 1000-character cut.
 */
package com.alnemex.android.db

import java.util.Locale

object DiagnosticLogSanitizer {
    /**
     * Matches a JSON string member whose name is a secret word in any letter case, and captures
     * the name so it is kept.
     */
    private val jsonSecretPattern =
        Regex(
            """"(?i)(password|passphrase|token|secret|seed|mnemonic|privateKey|relayPassword|key|credential|credentials)"\s*:\s*"[^"]*"""",
        )
    /**
     * Matches word=value or word: value forms of the same names. The value runs up to a comma,
     * semicolon, whitespace or closing brace.
     */
    private val assignmentSecretPattern =
        Regex(
            """(?i)\b(password|passphrase|token|secret|seed|mnemonic|privateKey|relayPassword|key|credential|credentials)\s*[=:]\s*[^,;\s}]+""",
        )
    private val whitespacePattern = Regex("")
    private val tokenPattern = Regex("")

    private const val maxDetailsLength = 1000

    /**
     * Uppercases with Locale.ROOT so the result does not depend on the device locale, then caps it
     * at 12 characters.
     */
    fun level(raw: String): String = token(raw, fallback = "INFO").uppercase(Locale.ROOT).take(12)

    /**
     * Caps the result at 48 characters and returns fallback whenever what remains is blank.
     */
    fun token(
        raw: String,
        fallback: String,
    ): String = tokenPattern.replace(raw.trim(), "_").trim(*charArrayOf()).take(48).ifBlank { fallback }

    /**
     * Null or blank input gives null. A maxLength below 1 is raised to 1, so 0 keeps one
     * character.
     */
    fun compactNullable(
        raw: String?,
        maxLength: Int,
    ): String? = raw?.trim()?.takeIf(String::isNotEmpty)?.take(maxLength.coerceAtLeast(1))

    /**
     * Secrets are masked before truncation, so a cut cannot leave part of a secret unmatched and
     * unmasked.
     */
    fun details(raw: String?): String? {
        val redacted = redactSecrets(raw?.trim()?.takeIf(String::isNotEmpty) ?: return null)
        return whitespacePattern.replace(redacted, " ").take(maxDetailsLength)
    }

    /**
     * Uses the class simple name, or "Throwable" when there is none, as with anonymous classes. A
     * null message leaves nothing after the colon.
     */
    fun errorSummary(error: Throwable): String =
        details("${error::class.simpleName ?: "Throwable"}: ${error.message.orEmpty()}").orEmpty()

    private fun redactSecrets(raw: String): String {
        // The JSON form is rewritten first. In "password":"<redacted>" the quote between the name
        // and the colon stops the second pattern from matching again. Separately, key=abc, x=1
        // becomes key=<redacted>, x=1.
        val jsonRedacted =
            jsonSecretPattern.replace(raw) { match ->
                """"${match.groupValues[1]}":"<redacted>"""" 
            }
        return assignmentSecretPattern.replace(jsonRedacted) { match ->
            "${match.groupValues[1]}=<redacted>"
        }
    }
}
