/*
 * Describes one translation language choice, building a localized display string and matching
 * search queries case-insensitively against its code and all its labels.
 */
package com.alnemex.android.chat

import com.alnemex.android.i18n.alnemexText
import java.util.Locale

data class TranslationLanguageOption(
    val code: String,
    val label: String,
    val nativeLabel: String,
) {
    val localizedLabel: String
        get() = alnemexText(label)

    /**
     * When both names read "Deutsch", code "de" yields "Deutsch (de)" rather than repeating the
     * name.
     */
    val displayLabel: String
        get() = if (nativeLabel.equals(localizedLabel, ignoreCase = true)) {
            "$localizedLabel ($code)"
        } else {
            "$localizedLabel - $nativeLabel ($code)"
        }

    fun matches(query: String): Boolean {
        val clean = query.trim().lowercase(Locale.ROOT)
        // A blank or whitespace-only query matches every option.
        if (clean.isEmpty()) return true
        return sequenceOf(code, localizedLabel, nativeLabel, label).any { value ->
            value.lowercase(Locale.ROOT).contains(clean)
        }
    }
}
