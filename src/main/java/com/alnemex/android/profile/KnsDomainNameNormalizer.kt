/*
 * Turns user input into a KNS label or full name. It trims, lowercases and drops one trailing
 * ".kas", then rejects text that is empty, too long, starts or ends with a hyphen, or holds
 * anything besides a-z, 0-9 and '-'.
 */
package com.alnemex.android.profile

import java.util.Locale

internal object KnsDomainNameNormalizer {
    const val maximumLabelBytes = 63
    /**
     * 67 is 63 plus the four bytes of ".kas", so the first check bounds input that still carries
     * the suffix.
     */
    const val maximumDomainBytes = 67

    fun normalizeLabel(raw: String): String? {
        if (raw.trim().toByteArray(Charsets.UTF_8).size > maximumDomainBytes) return null
        val label = raw
            .trim()
            .lowercase(Locale.US)
            .removeSuffix(".kas")
            .takeIf(String::isNotEmpty)
            ?: return null
        if (label.toByteArray(Charsets.UTF_8).size > maximumLabelBytes) return null
        if (label.startsWith("-") || label.endsWith("-")) return null
        return label.takeIf { value ->
            value.all { character ->
                character in 'a'..'z' || character in '0'..'9' || character == '-'
            }
        }
    }

    fun normalizeName(raw: String): String? = normalizeLabel(raw)?.let { "$it.kas" }
}
