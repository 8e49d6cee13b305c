package com.alnemex.android.i18n

import java.util.Locale

/**
 * Localized copy for the contact profile hub. Covers the copy lookup by language, the
 * supported language codes and fixture keys, and the validation that builds a localized
 * copy from a list of values.
 */
object ContactProfileHubText {
    private const val ENGLISH = "en"
    private const val SIMPLIFIED_CHINESE = "zh-Hans"
    private const val TRADITIONAL_CHINESE = "zh-Hant"

    fun copy(
        language: AlneMexAppLanguage,
        systemLanguageTag: String = Locale.getDefault().toLanguageTag()
    ): ContactProfileHubCopy {
        // A null code defers to the system locale.
        val normalized = AlneMexTextExtraTranslations.normalizeCode(
            language.code ?: systemLanguageTag
        )
        // Chinese region tags map onto the script keys; other codes are looked up as normalized.
        val key = when (normalized) {
            "zh-CN" -> SIMPLIFIED_CHINESE
            "zh-TW" -> TRADITIONAL_CHINESE
            else -> normalized
        }
        // Unknown codes fall back to English; getValue throws if English is absent.
        return copies[key] ?: copies.getValue(ENGLISH)
    }

    val supportedLanguageCodes: Set<String>
        get() = copies.keys

    val fixtureKeys: List<String>
        get() = ContactProfileHubTextKey.entries.map(ContactProfileHubTextKey::fixtureId)

    private fun locale(
        id: String,
        values: List<String>
    ): ContactProfileHubCopy {
        // Values pair with keys by position, so each list must follow ContactProfileHubTextKey
        // declaration order; a wrong count fails here.
        require(values.size == ContactProfileHubTextKey.entries.size) {
            "$id has ${values.size} profile-hub values instead of ${ContactProfileHubTextKey.entries.size}."
        }
        require(values.all(String::isNotBlank)) { "$id contains a blank profile-hub value." }
        return ContactProfileHubCopy(
            id,
            ContactProfileHubTextKey.entries.zip(values).toMap()
        )
    }
}
