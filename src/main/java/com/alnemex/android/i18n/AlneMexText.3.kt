package com.alnemex.android.i18n

import java.util.Locale

object AlneMexText {
    @Volatile
    private var languageSetting: AlneMexAppLanguage = AlneMexAppLanguage.System

    fun configure(language: AlneMexAppLanguage) {
        languageSetting = language
    }

    fun text(source: String): String {
        val code = effectiveLanguageCode()
        // The source string is returned as is for German, so source strings serve as the German
        // text.
        if (code == "de") return source

        val english = englishText(source)
        if (code == "en") return english

        // Other languages use the extra table. A missing or blank entry falls back to the English
        // text.
        return AlneMexTextExtraTranslations.text(code, source)
            ?.takeIf { it.isNotBlank() }
            ?: english
    }

    fun format(source: String, vararg args: Any?): String =
        String.format(effectiveLocale(), text(source), *args)

    fun locale(): Locale = effectiveLocale()

    // True only if some table holds a non-blank English text for the source.
    internal fun hasExplicitEnglish(source: String): Boolean =
        AlneMexSettingsInformationArchitectureTranslations.english(source)?.isNotBlank() == true ||
            AlneMexSupportGroupTranslations.english(source)?.isNotBlank() == true ||
            AlneMexProfileAvatarWallpaperTranslations.english(source)?.isNotBlank() == true ||
            AlneMexBackupDeletionTranslations.english(source)?.isNotBlank() == true ||
            AlneMexGiftCopyTranslations.english(source)?.isNotBlank() == true ||
            AlneMexWalletV2ExperimentalTranslations.english(source)?.isNotBlank() == true ||
            AlneMexProtectedFundsTranslations.english(source)?.isNotBlank() == true ||
            AlneMexPaymentExportTranslations.english(source)?.isNotBlank() == true ||
            en[source]?.isNotBlank() == true

    /**
     * Unlike hasExplicitEnglish, a key whose English entry is blank still counts here.
     */
    internal fun hasEnglishTranslation(source: String): Boolean =
        AlneMexSettingsInformationArchitectureTranslations.english(source) != null ||
            AlneMexSupportGroupTranslations.english(source) != null ||
            AlneMexProfileAvatarWallpaperTranslations.english(source) != null ||
            AlneMexBackupDeletionTranslations.english(source) != null ||
            AlneMexGiftCopyTranslations.english(source) != null ||
            AlneMexWalletV2ExperimentalTranslations.english(source) != null ||
            AlneMexProtectedFundsTranslations.english(source) != null ||
            AlneMexPaymentExportTranslations.english(source) != null ||
            en.containsKey(source)

    /**
     * Null when no table has the key, or when the text for the current language comes out blank.
     */
    internal fun knownLocalizedText(source: String): String? =
        if (!hasEnglishTranslation(source)) null
        else text(source).takeIf { it.isNotBlank() }

    /**
     * Tables are checked in this order and the first non-blank entry wins. A key found in several
     * tables takes the earlier one. With no entry anywhere, the source itself is returned.
     */
    private fun englishText(source: String): String =
        AlneMexSettingsInformationArchitectureTranslations.english(source)?.takeIf { it.isNotBlank() }
            ?: AlneMexSupportGroupTranslations.english(source)?.takeIf { it.isNotBlank() }
            ?: AlneMexProfileAvatarWallpaperTranslations.english(source)?.takeIf { it.isNotBlank() }
            ?: AlneMexBackupDeletionTranslations.english(source)?.takeIf { it.isNotBlank() }
            ?: AlneMexGiftCopyTranslations.english(source)?.takeIf { it.isNotBlank() }
            ?: AlneMexWalletV2ExperimentalTranslations.english(source)?.takeIf { it.isNotBlank() }
            ?: AlneMexProtectedFundsTranslations.english(source)?.takeIf { it.isNotBlank() }
            ?: AlneMexPaymentExportTranslations.english(source)?.takeIf { it.isNotBlank() }
            ?: en[source]?.takeIf { it.isNotBlank() }
            ?: source

    /**
     * A setting without a code follows the device default locale tag. Both are normalized first.
     */
    private fun effectiveLanguageCode(): String =
        AlneMexTextExtraTranslations.normalizeCode(languageSetting.code ?: Locale.getDefault().toLanguageTag())

    private fun effectiveLocale(): Locale = Locale.forLanguageTag(effectiveLanguageCode())
}
