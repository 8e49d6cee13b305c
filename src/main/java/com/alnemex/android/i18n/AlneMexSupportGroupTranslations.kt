/*
 * Answers lookups for the support-group title, giving back the title unchanged for each listed
 * language code.
 */
package com.alnemex.android.i18n

internal object AlneMexSupportGroupTranslations {
    const val title = "AlneMex Support"

    val supportedLanguageCodes =
        setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")

    private val titleByLanguage: Map<String, String> = supportedLanguageCodes.associateWith { title }

    /**
     * Null if the source differs from the title or the normalized code has no entry.
     */
    fun text(languageCode: String, source: String): String? =
        titleByLanguage[AlneMexTextExtraTranslations.normalizeCode(languageCode)]?.takeIf { source == title }

    fun english(source: String): String? =
        title.takeIf { source == title }
}
