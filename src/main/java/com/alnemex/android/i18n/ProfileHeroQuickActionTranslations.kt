/*
 * Supplies per-language labels for the profile hero's receive action, keyed by the German source
 * text.
 */
package com.alnemex.android.i18n

internal object ProfileHeroQuickActionTranslations {
    /**
     * Only "Empfangen" is known; other sources yield null, and the language code is used as given,
     * without normalization.
     */
    fun text(languageCode: String, source: String): String? = when (source) {
        "Empfangen" -> receiveByLanguage[languageCode]
        else -> null
    }

    /**
     * Empty labels in the map count as missing and give false.
     */
    internal fun hasExplicitTranslation(languageCode: String, source: String): Boolean =
        text(languageCode, source)?.isNotBlank() == true

    private val receiveByLanguage: Map<String, String> = mapOf(
        "" to "Empfangen",
        "" to "Receive",
        "" to "Recibir",
        "" to "Recevoir",
        "" to "Receber",
        "" to "Receber",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "प्राप्त करें",
        "" to "Ricevi",
        "" to "Ontvangen",
        "" to "",
        "" to "",
        "" to "",
        "" to "Přijmout",
        "" to "Prijať"
    )
}
