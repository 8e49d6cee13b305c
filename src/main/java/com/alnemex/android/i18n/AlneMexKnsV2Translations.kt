package com.alnemex.android.i18n

// Translations of the KNS v2 texts, keyed by language code and then by the German source text.
// No entries were written yet, so these texts fall back to the English table.
internal object AlneMexKnsV2Translations {
    private val translations: Map<String, Map<String, String>> = emptyMap()

    fun text(languageCode: String, source: String): String? = translations[languageCode]?.get(source)
}
