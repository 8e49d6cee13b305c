/*
 * Covers the app language store, localized contexts and text lookup. The tests write a language to
 * shared preferences and set AlneMexText's global language with configure. Because that setting
 * outlives a single test, it is reset to System afterwards. Growth and profile copies are also
 * checked to pick their language's table and to fall back to English.
 */
package com.alnemex.android.i18n

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlneMexLocalizationTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun resetLanguage() {
        // Clears the global language so that one test's setting cannot leak into the next.
        AlneMexText.configure(AlneMexAppLanguage.System)
    }

    @Test
    fun storedLanguageLocalizesContextAndText() {
        AlneMexAppLanguageStore(context).save(AlneMexAppLanguage.Spanish)
        AlneMexText.configure(AlneMexAppLanguage.German)

        // The locale of the returned context comes from the stored Spanish, not from the German
        // just configured.
        val localized = AlneMexLocalization.localizedContextForStoredLanguage(context)

        assertEquals("es", localized.resources.configuration.locales[0].language)
        // The German source string comes back in Spanish even though German was configured just
        // before, so after that call the lookup follows the stored language.
        assertEquals("Enviando Foto...", alnemexText("%s wird gesendet...", "Foto"))
        assertEquals(AlneMexAppLanguage.Spanish, AlneMexAppLanguageStore(context).load())
    }

    @Test
    fun unknownStoredValueFollowsSystemAndMissingTranslationFallsBackToEnglish() {
        // Writes an unknown value directly under the store's preference file and key, bypassing
        // save.
        context.getSharedPreferences("alnemex_language_settings", Context.MODE_PRIVATE)
            .edit().putString("app_language_v1", "Klingon").commit()
        assertEquals(AlneMexAppLanguage.System, AlneMexAppLanguageStore(context).load())
        // An unknown code normalizes to "en", while "pt_br" gains a hyphen and an upper-case
        // region.
        assertEquals("en", AlneMexTextExtraTranslations.normalizeCode("tlh-Latn"))
        assertEquals("pt-BR", AlneMexTextExtraTranslations.normalizeCode("pt_br"))

        // No Greek table holds this text, so the English table answers; German keeps the source.
        AlneMexText.configure(AlneMexAppLanguage.Greek)
        assertEquals("Value copied", alnemexText("Wert kopiert"))
        assertEquals("Value copied", "Wert kopiert".alnemexText())
        AlneMexText.configure(AlneMexAppLanguage.German)
        // German is the source language, so a string with no table entry is returned as written.
        assertEquals("Zum Composer", alnemexText("Zum Composer"))
    }

    @Test
    fun growthCopiesFollowTheLanguageAndFallBackToEnglish() {
        assertEquals("Spustit AlneMex", ContactGrowthFirstRunText.copy(AlneMexAppLanguage.Czech).firstRunStart)
        assertEquals("Později", ContactGrowthRuntimeUpdateText.copy(AlneMexAppLanguage.Czech).later)

        val german = ContactProfileHubText.copy(AlneMexAppLanguage.German)
        // The system tag "tlh" has no table, so the copy falls back to the English locale id.
        val fallback = ContactProfileHubText.copy(AlneMexAppLanguage.System, systemLanguageTag = "tlh")
        assertEquals("en", fallback.localeId)
        assertEquals("Ist dein Kontakt schon bei AlneMex?", german.get(ContactProfileHubTextKey.DecisionQuestion))
        // The German copy's Close text equals the English one.
        assertEquals(fallback.get(ContactProfileHubTextKey.Close), german.get(ContactProfileHubTextKey.Close))
        assertEquals("Is your contact already on AlneMex?", fallback.get(ContactProfileHubTextKey.DecisionQuestion))
        // The system tag "zh-Hans-CN" resolves to the "zh-Hans" copy.
        assertEquals(
            "zh-Hans",
            ContactProfileHubText.copy(AlneMexAppLanguage.System, systemLanguageTag = "zh-Hans-CN").localeId,
        )
    }
}
