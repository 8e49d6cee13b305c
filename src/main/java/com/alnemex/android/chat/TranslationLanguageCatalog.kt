/*
 * Provides a fixed list of selectable translation languages and turns free-form language input
 * into a catalog code or a well-formed code. normalize trims and lowercases the input and checks a
 * small table of English and German language names. It then matches the full code and its primary
 * subtag against the list, and finally accepts any other code of the right shape. displayName and
 * the String? extension both go through normalize, so their callers share the same rules.
 */
package com.alnemex.android.chat

import com.alnemex.android.i18n.alnemexText
import java.util.Locale

object TranslationLanguageCatalog {
    /**
     * Each entry holds a code and two labels, and displayName shows the matching entry's
     * displayLabel. The list order is the order that filtered returns.
     */
    val options: List<TranslationLanguageOption> = listOf(
        TranslationLanguageOption("en", "English", "English"),
        TranslationLanguageOption("de", "Deutsch", "Deutsch"),
        TranslationLanguageOption("es", "Spanisch", "Espanol"),
        TranslationLanguageOption("zh", "Chinesisch", "Chinese"),
        TranslationLanguageOption("fr", "Franzoesisch", "Francais"),
        TranslationLanguageOption("ja", "Japanisch", "Japanese"),
        TranslationLanguageOption("pt", "Portugiesisch", "Portugues"),
        TranslationLanguageOption("it", "Italienisch", "Italiano"),
        TranslationLanguageOption("nl", "Niederlaendisch", "Nederlands"),
        TranslationLanguageOption("pl", "Polnisch", "Polski"),
        TranslationLanguageOption("tr", "Tuerkisch", "Turkce"),
        TranslationLanguageOption("ar", "Arabisch", "Arabic"),
        TranslationLanguageOption("ru", "Russisch", "Russian"),
        TranslationLanguageOption("uk", "Ukrainisch", "Ukrainian"),
        TranslationLanguageOption("hi", "Hindi", "Hindi"),
        TranslationLanguageOption("ko", "Koreanisch", "Korean"),
        TranslationLanguageOption("id", "Indonesisch", "Bahasa Indonesia"),
        TranslationLanguageOption("vi", "Vietnamesisch", "Vietnamese"),
        TranslationLanguageOption("th", "Thai", "Thai"),
        TranslationLanguageOption("sv", "Schwedisch", "Svenska"),
        TranslationLanguageOption("da", "Daenisch", "Dansk"),
        TranslationLanguageOption("no", "Norwegisch", "Norsk"),
        TranslationLanguageOption("fi", "Finnisch", "Suomi"),
        TranslationLanguageOption("el", "Griechisch", "Greek"),
        TranslationLanguageOption("he", "Hebraeisch", "Hebrew"),
        TranslationLanguageOption("cs", "Tschechisch", "Cestina"),
        TranslationLanguageOption("ro", "Rumaenisch", "Romana"),
        TranslationLanguageOption("hu", "Ungarisch", "Magyar"),
        TranslationLanguageOption("bg", "Bulgarisch", "Bulgarian"),
        TranslationLanguageOption("hr", "Kroatisch", "Hrvatski"),
        TranslationLanguageOption("sk", "Slowakisch", "Slovencina"),
        TranslationLanguageOption("sl", "Slowenisch", "Slovenscina"),
        TranslationLanguageOption("sr", "Serbisch", "Srpski"),
        TranslationLanguageOption("lt", "Litauisch", "Lietuviu"),
        TranslationLanguageOption("lv", "Lettisch", "Latviesu"),
        TranslationLanguageOption("et", "Estnisch", "Eesti"),
        TranslationLanguageOption("fa", "Persisch", "Persian"),
        TranslationLanguageOption("ur", "Urdu", "Urdu"),
        TranslationLanguageOption("bn", "Bengalisch", "Bangla"),
        TranslationLanguageOption("ta", "Tamil", "Tamil"),
        TranslationLanguageOption("te", "Telugu", "Telugu"),
        TranslationLanguageOption("ms", "Malaiisch", "Bahasa Melayu"),
        TranslationLanguageOption("sw", "Suaheli", "Swahili"),
    )

    /**
     * Keys must be lowercase and contain no underscores, because lookup happens after normalize
     * has lowercased and rewritten the input. Only en, de, es, zh, fr and ja have names here.
     */
    private val aliases: Map<String, String> = mapOf(
        "english" to "en",
        "englisch" to "en",
        "german" to "de",
        "deutsch" to "de",
        "spanish" to "es",
        "spanisch" to "es",
        "chinese" to "zh",
        "chinesisch" to "zh",
        "mandarin" to "zh",
        "french" to "fr",
        "franzoesisch" to "fr",
        "franzosisch" to "fr",
        "japanese" to "ja",
        "japanisch" to "ja",
    )

    fun normalize(raw: String?): String? {
        // Example: " PT_br " becomes "pt-br". Underscores are rewritten so that "pt_BR" and
        // "pt-BR" resolve the same way.
        val value = raw.orEmpty().trim().lowercase(Locale.US).replace('_', '-')
        // The literal strings "null" and "off" count as unset, just like empty input.
        if (value.isEmpty() || value == "null" || value == "off") {
            return null
        }
        aliases[value]?.let { return it }
        // Example: "pt-br" has no exact entry, so the primary subtag "pt" is returned. Regional
        // variants of catalog languages therefore collapse to the base code.
        val primary = value.substringBefore("-")
        options.firstOrNull { it.code == value }?.code?.let { return it }
        options.firstOrNull { it.code == primary }?.code?.let { return it }
        // Well-formed codes outside the catalog are passed through unchanged
        return value.takeIf { it.matches(Regex("[a-z]{2,3}(-[a-z0-9]{2,8})?")) }
    }

    fun displayName(code: String?): String {
        // Unset or unusable codes show the localized placeholder from alnemexText. Well-formed
        // codes outside the catalog show the normalized code itself.
        val normalized = normalize(code) ?: return alnemexText("Nicht gesetzt")
        return options.firstOrNull { it.code == normalized }?.displayLabel ?: normalized
    }

    /**
     * Matching rules come from TranslationLanguageOption.matches, and the result keeps catalog
     * order.
     */
    fun filtered(query: String): List<TranslationLanguageOption> =
        options.filter { it.matches(query) }
}

/**
 * ResolvedContactTranslationSettings uses this shortcut. A null receiver is accepted because
 * normalize takes a nullable value.
 */
fun String?.normalizedLanguageCodeOrNull(): String? = TranslationLanguageCatalog.normalize(this)
